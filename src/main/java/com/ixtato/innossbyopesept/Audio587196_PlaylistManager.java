/*
 * Runs playlist jobs (load from a file, expand with tracks from resource arrays, save to a file)
 * one at a time on the IntentService worker thread, and reports each outcome as a local broadcast.
 * Every step writes a status both to a volatile field and to private shared preferences, so other
 * components can poll progress through the static readStatus, isLoading, isExpanding and isSaving
 * helpers. The static currentPlaylist is the shared working copy: LOAD and EXPAND replace it on
 * success, and EXPAND and SAVE read it. A CANCEL intent is acted on in onStartCommand on the main
 * thread, through the volatile loader, expander and cancelled fields that the running job checks.
 */
package com.ixtato.innossbyopesept;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587196_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * The loader, expander and cancelled flag are volatile because onStartCommand and onDestroy
   * write them on the main thread while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared in this class, so later jobs handled by the same
   * instance also see it.
   */
  private volatile boolean cancelled;

  public Audio587196_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio587196_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file loads whatever its
   * age; the one-day default in onHandleIntent applies only when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent i = new Intent("com.ixtato.innossbyopesept.Audio587196.PlaylistManager.action.LOAD",
      null, context, Audio587196_PlaylistManager.class);
    i.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME", filename);
    i.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
    return i;
  }

  /**
   * Returns null on cancel, failure, staleness or a missing file, and records the reason in
   * status, except on cancel, which the caller handles.
   */
  private Playlist loadPlaylist(String newPlaylistFilename, long loadAsOfDate)
  {
    Playlist newPlaylist = null;
    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) {
      // The time is taken before the load, so the measured age does not include time spent reading
      // the file.
      try { long dateNow = System.currentTimeMillis();

        playlistLoader.load(this, newPlaylistFilename);
        // A failure records ERROR_LOADING; a cancel leaves the status to the caller.
        if (((playlistLoader.isCancelled()) || (playlistLoader.isFailed())))
        {
          if (playlistLoader.isFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }

        long dateNewPlaylistSaved = playlistLoader.dateModified;
        long playlistAge = dateNow - dateNewPlaylistSaved;
        // loadAsOfDate is a maximum age in milliseconds. With 86,400,000 and a file saved
        // 90,000,000 ms ago, the age exceeds the limit and the result is STALE. A negative age,
        // meaning a save time in the future, is also STALE.
        if ( (loadAsOfDate > 0L)  && ( (playlistAge < 0L) || (playlistAge > loadAsOfDate) ) )
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        newPlaylist = playlistLoader.createPlaylist(this);

        setStatus(PlaylistStatus.FRESH);

        // The audio service is told about the new playlist here, before onHandleIntent checks for
        // a cancel and before any broadcast.
        AudioService.onPlaylistLoaded(newPlaylist);
      }
      catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws IllegalArgumentException
   * if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixtato.innossbyopesept.Audio587196.PlaylistManager", Context.MODE_PRIVATE);

    if ( (prefs != null) && (prefs.contains("STATUS")) )
    {
      String s = prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(s);
    }
    return result;
  }

  public static String getActionPrefix() {
    return "com.ixtato.innossbyopesept.Audio587196.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Any failure, whether a null playlist, a null or empty filename, or an IOException from write,
   * ends in ERROR_SAVING plus an ERROR broadcast. Success sends PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    if (( playlistToSave != null ) && ( filename != null ) && ( !"".equals(filename)) )
    {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent replyIntent = new Intent();
        replyIntent.setAction("com.ixtato.innossbyopesept.Audio587196.PlaylistManager.broadcast.PLAYLIST_SAVED");
        replyIntent.addCategory("android.intent.category.DEFAULT");
        replyIntent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(replyIntent);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }

    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a readStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;

    SharedPreferences prefs = getSharedPreferences("com.ixtato.innossbyopesept.Audio587196.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name so receivers can tell which failure or cancel
   * happened. Filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent replyIntent = new Intent();
    replyIntent.setAction("com.ixtato.innossbyopesept.Audio587196.PlaylistManager.broadcast.ERROR");
    replyIntent.addCategory("android.intent.category.DEFAULT");
    replyIntent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) {
      replyIntent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      replyIntent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(replyIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus ps = readStatus(contextWrapper);
    return ps == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus ps = readStatus(contextWrapper);
    // EXPANDING counts as loading, and isSaving below counts it as saving too.
    return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus ps = readStatus(contextWrapper);
    return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast in this class goes through this instance, so it must exist before any intent
    // is handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While a save is under way, the loader is left alone so the write is not marked cancelled.
    // Otherwise a pending or running loader is switched to CANCELLED.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistLoader != null)
        if ((playlistLoader.isPending()) || (playlistLoader.isRunning()))
          playlistLoader.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
    }
    if (playlistExpander != null)
      if ((playlistExpander.isPending()) || (playlistExpander.isRunning()))
        playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent workIntent)
  {
    if (workIntent != null) {
      String action = workIntent.getAction();
      Intent replyIntent;
      if ("com.ixtato.innossbyopesept.Audio587196.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String newPlaylistFilename = workIntent.getStringExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME");
        // A missing extra means a one-day limit, in milliseconds.
        long loadAsOfDate = workIntent.getLongExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        Playlist newPlaylist;

        if ((newPlaylistFilename == null) || ("".equals(newPlaylistFilename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(newPlaylistFilename, null);
          return;
        }

        newPlaylist = loadPlaylist(newPlaylistFilename, loadAsOfDate);

        // The cancel check comes after the load, so a playlist that loaded in the meantime is
        // dropped and currentPlaylist stays as it was.
        if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(newPlaylistFilename, null);
          return;
        }

        if (newPlaylist != null) {
          if (newPlaylist != null) {
            replyIntent = new Intent();
            replyIntent.setAction("com.ixtato.innossbyopesept.Audio587196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            replyIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = newPlaylist;
            replyIntent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME", newPlaylistFilename);
            replyIntent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcaster.sendBroadcast(replyIntent);
          }
        } else {
          replyIntent = new Intent();
          replyIntent.setAction("com.ixtato.innossbyopesept.Audio587196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          replyIntent.addCategory("android.intent.category.DEFAULT");
          // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
          replyIntent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.STATUS", status.name());
          replyIntent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME", newPlaylistFilename);
          broadcaster.sendBroadcast(replyIntent);
        }
      } else if ("com.ixtato.innossbyopesept.Audio587196.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist newPlaylist = null;
        // Copied to a local variable so a concurrent setCurrentPlaylist cannot change the playlist
        // partway through the expansion.
        Playlist playlist = currentPlaylist;

        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlist_ID = playlist.id;
        // A missing resource id defaults to 0. getStringArray throws for an id that does not
        // exist, so callers must supply all four.
        int filesResId = workIntent.getIntExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = workIntent.getIntExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = workIntent.getIntExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

        int trackTypesResId = workIntent.getIntExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        String filename = workIntent.getStringExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME");

        // An empty filename turns saving off. A null filename still reads the flag, and
        // savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = ("".equals(filename)) ? false : workIntent.getBooleanExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        // A cancel is reported here, and the job ends.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if ((playlist != null) && (playlist != null)) {
          Resources resources = getResources();
          if (resources != null) {
            // The builder starts from the current playlist's id, name and metadata, then appends
            // the resource tracks. The result is a new playlist that replaces the current one
            // rather than modifying it.
            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

            if (playlistExpander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);

              String[] trackTypes = resources.getStringArray(trackTypesResId);

              playlistExpander.title = playlist.title;
              playlistExpander.author = playlist.author;
              playlistExpander.description = playlist.description;
              playlistExpander.info = playlist.info;
              Playlist.PlaylistBuilder pb = playlistExpander.addTracks(files, titles, descriptions, trackTypes);
              newPlaylist = pb.build();
            }
          }
        }

        // A cancel that arrives while the builder runs is caught here, after build, and the built
        // playlist is discarded.
        if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist_ID);
          return;
        }if (newPlaylist != null) {
          // With saveAfterExpanding set, the status then moves on to SAVING and ends as SAVED or
          // ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(newPlaylist);
          if (newPlaylist != null) {
            replyIntent = new Intent();
            replyIntent.setAction("com.ixtato.innossbyopesept.Audio587196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            replyIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = newPlaylist;
            replyIntent.putExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcaster.sendBroadcast(replyIntent);
          }
          if (saveAfterExpanding)
            savePlaylist(newPlaylist, filename);
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlist_ID);
        }

      }
      else if ("com.ixtato.innossbyopesept.Audio587196.PlaylistManager.action.SAVE".equals(action)) {
        // With no current playlist, savePlaylist reports ERROR_SAVING and sends an ERROR
        // broadcast.
        setStatus(PlaylistStatus.SAVING);
        String filename = workIntent.getStringExtra("com.ixtato.innossbyopesept.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      }
      else {
        // Cancel requests are handled in onStartCommand.
        "com.ixtato.innossbyopesept.Audio587196.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent workIntent, int flags, int startId)
  {
    // This runs on the main thread as soon as the intent arrives, not after the queued jobs, so it
    // can reach the job already running. The intent is still passed to super, so it is queued as
    // well.
    if ((workIntent != null) && ("com.ixtato.innossbyopesept.Audio587196.PlaylistManager.action.CANCEL".equals(workIntent.getAction())))
    {
      cancelled = true;

      if (playlistLoader != null) {
        playlistLoader.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
      }

      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }

    return super.onStartCommand(workIntent, flags, startId);
  }
}
