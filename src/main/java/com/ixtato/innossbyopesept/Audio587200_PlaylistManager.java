package com.ixtato.innossbyopesept;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtato.innossbyopesept.Playlist.PlaylistBuilder;
import com.ixtato.innossbyopesept.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService loads, expands and saves playlists one intent at a time on a worker thread.
 * Results go out as local broadcasts. The last status is persisted so it can be queried from
 * anywhere.
 */
public class Audio587200_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.ixtato.innossbyopesept.Audio587200.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixtato.innossbyopesept.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixtato.innossbyopesept.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixtato.innossbyopesept.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixtato.innossbyopesept.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixtato.innossbyopesept.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixtato.innossbyopesept.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixtato.innossbyopesept.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixtato.innossbyopesept.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String STATUS_FILENAME = "com.ixtato.innossbyopesept.Audio587200.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final long MAX_AGE_MILLISECS = 24*60*60*1000;  // 1 day
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while the worker thread replaces them.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * This is static so the playlist is shared app-wide beyond the service's lifetime.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio587200_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio587200_PlaylistManager");
	}
	
	/**
	 * Creates an intent that makes this service load a playlist.
	 * 
	 * @param context
	 *            Context relative to which to find this class
	 * @param filename
	 *            Name of file from which the playlist will be loaded
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio587200_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, so the playlist is always
		// loaded regardless of how old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from the given file and updates the status.  If
	 * maxAgeMillis is positive and the stored playlist is older than that
	 * (or dated in the future), the playlist is treated as stale and not
	 * loaded.
	 * 
	 * @param filename
	 *            Name of the file to load
	 * @param maxAgeMillis
	 *            Maximum accepted age; 0 or less accepts any age
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before load(), so the age runs from the start of the load. For
				// example, with a max age of 86,400,000 ms (1 day), a dateModified 25 hours old gives
				// an age of 90,000,000, which is STALE. A negative age means dateModified is in
				// the future, and that is STALE too.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If load() reports cancelled or failed, this returns null; a cancel leaves the
				// status as the caller set it, a failure sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.dateModified;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last status of PlaylistManager, which is saved in a
	 * PlaylistManager-specific SharedPreferences object.
	 * 
	 * @param context
	 * @return the saved status, or UNKNOWN if none was saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The status is read from SharedPreferences, not the instance field, so other components
		// can query it without a service instance.
		SharedPreferences preferences = context.getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(STATUS_KEY))
			{
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Receivers build their filter actions from this prefix, since the broadcast constants are
	 * private.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the playlist shared across the app.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to the given file and broadcasts the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
		if (playlist != null &&	// playlist exists
			filename != null &&	// filename exists
			!"".equals(filename))	// filename isn't blank
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.write(this, filename);
					// Successfully saved!
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					// A successful save returns here. Every other path, including an IOException,
					// falls through to ERROR_SAVING and an error broadcast.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		// The field is kept as well, for broadcastError and onDestroy.
		SharedPreferences preferences = getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so callers call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Returns the playlist shared across the app.
	 * 
	 * @return the current playlist, or null if none is set
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus checkStatus = readStatus(context);
		return checkStatus == PlaylistStatus.LOADING ||
			checkStatus == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus checkStatus = readStatus(context);
		return checkStatus == PlaylistStatus.SAVING ||
			checkStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcaster is ready for
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Don't cancel saving a file
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.mode = PlaylistLoader.PlaylistLoaderMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// MAX_AGE_MILLISECS is only the default when the extra is absent. createLoadIntent
				// passes 0, which accepts any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel takes precedence even when a playlist was read, so a cancelled load
					// never replaces currentPlaylist.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Loading succeeded and we were not cancelled
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast, so receivers
							// calling getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Loading failed; broadcast the status
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else // if (filename != null && !"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This takes a local snapshot, so a concurrent setCurrentPlaylist cannot change
				// the playlist partway through expansion.
				Playlist current = currentPlaylist; 
				String playlistId = null;
				if (current != null)
				{
					playlistId = current.id;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new PlaylistBuilder(current.id, current.name );
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								playlistExpander.author = current.author;
								playlistExpander.description = current.description;
								playlistExpander.genre = current.genre;
								playlistExpander.website = current.website;
								playlist = playlistExpander.addTracks(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked after expansion because onStartCommand or onDestroy may
					// cancel the expander while addTracks() runs.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else // if (current != null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Cancel is handled here, on the main thread, because onHandleIntent runs queued intents one
	 * at a time on a worker thread and would only see the cancel after the current job ends. The
	 * flags set here are volatile so that the worker thread sees them.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.mode = PlaylistLoader.PlaylistLoaderMode.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued. onHandleIntent ignores it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}
}
