/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. onHandleIntent picks the work by the intent's action. A load reads a file through
 * Playlist.PlaylistLoader and may reject it by age. An expand rebuilds the static currentPlaylist
 * from string-array resources. A save writes currentPlaylist, or the freshly expanded playlist, to
 * a file. Each step records its progress through setStatus, which also stores it in
 * SharedPreferences for the static getStatus helpers, and reports results as local broadcasts. A
 * cancel intent is handled early in onStartCommand so it can stop work that is already running.
 */
package com.ixtato.innossbyopesept;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587199_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.ixtato.innossbyopesept.Audio587199.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixtato.innossbyopesept.Audio587199.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixtato.innossbyopesept.Audio587199.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixtato.innossbyopesept.Audio587199.PlaylistManager.action.CANCEL";
	/**
	 * The broadcasts carry the STATUS, FILENAME and PLAYLIST_ID extras declared below, and each
	 * adds only the extras it has.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			"com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			"com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			"com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.ixtato.innossbyopesept.Audio587199.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLISTMANAGER_EXTRA_FILENAME = "com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME";
	private static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS =
			"com.ixtato.innossbyopesept.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLISTMANAGER_EXTRA_STATUS = "com.ixtato.innossbyopesept.PlaylistManager.extra.STATUS";
	private static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = "com.ixtato.innossbyopesept.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = "com.ixtato.innossbyopesept.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = "com.ixtato.innossbyopesept.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID =
			"com.ixtato.innossbyopesept.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID =
			"com.ixtato.innossbyopesept.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING =
			"com.ixtato.innossbyopesept.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000. This is the maximum age used when a load intent has no
	 * MAX_AGE_MILLISECS extra.
	 */
	private static final long DAY_MILLISECONDS = 86400000L;

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 * setStatus keeps the stored copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread in onStartCommand and read by the worker. It is never reset, so any
	 * later load or expand in the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and links a load to a later expand or save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Held in fields so onStartCommand and onDestroy can cancel the running loader or builder from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or hits an IO error. On
	 * cancel the status stays as the caller set it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long periodMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment the load starts. With periodMillis at one day
				// and a file modified 25 hours earlier, age is 90,000,000, which exceeds
				// 86,400,000, so the result is STALE. A negative age, meaning the modification
				// time is in the future, is also STALE. A periodMillis of 0 turns the check off.
				final long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// On cancel the status is left as LOADING, and onHandleIntent replaces it with
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) return playlist;
				final long dateModified = loader.dateModified;
				final long age = (loadTime - dateModified);
				if (periodMillis > 0 && (age < 0 || age > periodMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.createPlaylist(Audio587199_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public Audio587199_PlaylistManager() {
		super("Audio587199_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.ixtato.innossbyopesept.Audio587199.PlaylistManager.";
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio587199_PlaylistManager.class);
		intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		// A max age of 0 means loads started through this intent are never rejected as stale.
		intent.putExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These read the stored status, not the field, so they work from any context even when no
	 * service instance exists.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so readers of the stored status see LOADING at
				// once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
				final long periodMillis = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, periodMillis);
					// Cancellation can show up on the flag, the loader or the builder. Any of them
					// makes this load report CANCELLED_LOADING rather than its result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Broadcast the fact that the requested playlist has been loaded
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only when a load succeeds. A failed load
							// keeps the previous playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast the fact that the requested playlist has not been loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				String filename = null, playlistID = null;
				boolean saveAfterExpanding = false;
				Playlist playlist = null, expandingPlaylist;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or from setCurrentPlaylist.
				expandingPlaylist = currentPlaylist;
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistID = expandingPlaylist.id;
				// Missing IDs default to 0, which is not a resource, so callers must supply all
				// four arrays.
				final int filesResourceID = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0), titlesResourceID =
						intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0), descriptionsResourceID =
						intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResourceID =
						intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
				// A null filename passes this test, so saveAfterExpanding can still be true.
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) saveAfterExpanding =
						intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				else if (expandingPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder keeps the old id and name, and the metadata is copied next.
						// All tracks come only from the four resource arrays.
						expander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResourceID), titles =
									res.getStringArray(titlesResourceID), descriptions =
									res.getStringArray(descriptionsResourceID), trackTypes =
											res.getStringArray(trackTypesResourceID);
							expander.author = expandingPlaylist.author;
							expander.genre = expandingPlaylist.genre;
							expander.description = expandingPlaylist.description;
							expander.website = expandingPlaylist.website;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during the build is checked before the result, so a partial playlist is
				// never published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast the fact that the supplied playlist has been expanded
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later SAVE writes the expanded
						// version.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Runs on the same worker thread and moves the status from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. If it is null, or the filename is null or
				// empty, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// NOP as we will stop ourself if a cancel action
				// is received, in onStartCommand below.
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast path can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader field is also used for writing in savePlaylist. Skipping it while SAVING lets
		// a save in progress continue.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) loader.mode =
					Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Each change of status is written with commit, a synchronous write, so getStatus sees it as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newValue) {
		status = newValue;
		final SharedPreferences preferences = getSharedPreferences("com.ixtato.innossbyopesept.Audio587199.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newValue.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.ixtato.innossbyopesept.Audio587199.PlaylistManager", Context.MODE_PRIVATE);
		// Returns UNKNOWN if nothing has been stored. valueOf throws IllegalArgumentException if
		// the stored text is not a PlaylistStatus name.
		return (preferences != null && preferences.contains("STATUS")) ? PlaylistStatus.valueOf(preferences
				.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
	}

	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader from any earlier load with one that wraps the playlist to
		// write.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is read when the broadcast is built, so callers set the failing status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		if (playlistID != null) broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
