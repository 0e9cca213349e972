/*
 * Keeps a map of audio downloads, keyed by source URI and tied to a named cache file, and drives
 * helper services by starting them with intents and reading their local broadcasts. Clients send
 * action intents or call the bound methods; the service then starts FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. Four inner receivers turn the helpers'
 * replies into state changes on the map and into the service's own BROADCAST_* notices. A static
 * registry maps cache filenames to map instances, and the saver is started with a filename just
 * after its map is registered under that name. savingFile and loadingFile stop duplicate saves and
 * loads, pendingDownloads and activeDownloads decide when to save and leave the foreground, and
 * lastChangeTime against lastSaveTime decides whether a save is due. onCreate must run before
 * anything broadcasts, because it sets broadcastManager and registers the receivers.
 */
package com.ixtato.innossbyopesept;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements ServiceHelper
{
    /**
     * Carries EXTRA_FILE: the no-argument broadcastError sets it to an empty string, and the
     * downloader-error path puts the downloader's message there. The two-argument form puts the
     * URI in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
     */
    public static final String BROADCAST_ERROR =
        "com.ixtato.innossbyopesept.AudioCache.broadcast.ERROR";
    /**
     * Sent for each status change of the attached map, with EXTRA_STATUS holding the CacheState
     * name and EXTRA_FILE holding the item key.
     */
    public static final String BROADCAST_STATUS_CHANGE =
        "com.ixtato.innossbyopesept.AudioCache.broadcast.STATUS_CHANGE";
    // Extras:
    // CACHE_FILENAME - the filename saved
    public static final String BROADCAST_SAVED =
        "com.ixtato.innossbyopesept.AudioCache.broadcast.SAVED";
    // Extras:
    // CACHE_FILENAME - the filename loaded
    public static final String BROADCAST_LOADED =
        "com.ixtato.innossbyopesept.AudioCache.broadcast.LOADED";
    /**
     * Sent when a load or save that this service is tracking reports cancellation, with
     * EXTRA_CACHE_FILENAME naming that file.
     */
    public static final String BROADCAST_CANCELLED =
        "com.ixtato.innossbyopesept.AudioCache.broadcast.CANCELLED";
    /**
     * Sent by startDownload when overwrite is off, the entry is cached and its file still exists
     * on disk, with EXTRA_FROM_URI and EXTRA_TO_PATH.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE =
        "com.ixtato.innossbyopesept.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Carries EXTRA_FROM_URI and, in EXTRA_TO_PATH, the path of the file that was removed.
     */
    public static final String BROADCAST_DELETED =
        "com.ixtato.innossbyopesept.AudioCache.broadcast.DELETED";
    /**
     * Relayed when FileDownloader reports that a tracked download has begun.
     */
    public static final String BROADCAST_DOWNLOADING =
        "com.ixtato.innossbyopesept.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent both by the downloader receiver and by the updater receiver, so a listener can see it
     * twice for one URI.
     */
    public static final String BROADCAST_DOWNLOADED =
        "com.ixtato.innossbyopesept.AudioCache.broadcast.DOWNLOADED";
    // Extras:
    // CACHE_FILENAME - the filename to save as
    public static final String ACTION_SAVE_CACHE =
        "com.ixtato.innossbyopesept.AudioCache.action.SAVE_CACHE";
    // Extras:
    // CACHE_FILENAME - the filename to load
    public static final String ACTION_LOAD_CACHE =
        "com.ixtato.innossbyopesept.AudioCache.action.LOAD_CACHE";
    /**
     * onStartCommand takes no further step for this action, so sending it only gets the service
     * started.
     */
    public static final String ACTION_START =
        "com.ixtato.innossbyopesept.AudioCache.action.START";
    public static final String ACTION_SET_ITEM =
        "com.ixtato.innossbyopesept.AudioCache.action.SET_ITEM";
    /**
     * onStartCommand reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and
     * EXTRA_AUTOPLAY_INTENT from it and hands them to startDownload.
     */
    public static final String ACTION_DOWNLOAD =
        "com.ixtato.innossbyopesept.AudioCache.action.DOWNLOAD";
    // Extras:
    // FROM_URI - a string
    public static final String ACTION_DELETE =
        "com.ixtato.innossbyopesept.AudioCache.action.DELETE";
    // input: Audio File URI
    public static final String EXTRA_FROM_URI =
        "com.ixtato.innossbyopesept.extra.FROM_URI";
    /**
     * Destination path: sent to FileDownloader, read back from its replies and repeated in the
     * outgoing DOWNLOADING, DOWNLOADED, DELETED and ALREADY_IN_CACHE broadcasts.
     */
    public static final String EXTRA_TO_PATH =
        "com.ixtato.innossbyopesept.extra.TO_PATH";
    /**
     * When true, startDownload skips the already-cached check; the intent passed on to
     * FileDownloader always carries false.
     */
    public static final String EXTRA_OVERWRITE =
        "com.ixtato.innossbyopesept.extra.OVERWRITE";
    // input: cache filename
    public static final String EXTRA_CACHE_FILENAME =
        "com.ixtato.innossbyopesept.extra.FILENAME";
    /**
     * The name of the cache file that was current when a download or cancel was requested; the
     * downloader receiver compares it with currentFile.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
        "com.ixtato.innossbyopesept.extra.AUDIO_CACHE_FILENAME";
    // Input: - the PendingIntent sent for autoplay
    public static final String EXTRA_AUTOPLAY_INTENT =
        "com.ixtato.innossbyopesept.extra.AUTOPLAY_INTENT";
    /**
     * Wall-clock milliseconds taken when the downloader or cancel intent is built.
     */
    public static final String EXTRA_TIMESTAMP =
        "com.ixtato.innossbyopesept.extra.TIMESTAMP";
    // Input: - start play when its saved
    public static final String EXTRA_AUTOPLAY =
        "com.ixtato.innossbyopesept.extra.AUTOPLAY";
    // Input: set to true to save ONLY when contents were modified
    public static final String EXTRA_ONLY_IF_CHANGED =
        "com.ixtato.innossbyopesept.extra.ONLY_IF_CHANGED";
    // Input: set to true to merge cache entries, delete after merge
    public static final String EXTRA_MERGE_AND_DELETE =
        "com.ixtato.innossbyopesept.extra.MERGE_AND_DELETE";
    /**
     * The source URI as it appears in AudioCacheUpdater requests and replies.
     */
    public static final String EXTRA_KEY =
        "com.ixtato.innossbyopesept.extra.KEY";
    /**
     * The downloaded file's path as it appears in AudioCacheUpdater requests and replies.
     */
    public static final String EXTRA_PATH =
        "com.ixtato.innossbyopesept.extra.PATH";
    /**
     * Holds CacheState.name(), not the enum itself.
     */
    public static final String EXTRA_STATUS =
        "com.ixtato.innossbyopesept.extra.STATUS";
    public static final String EXTRA_FILE =
        "com.ixtato.innossbyopesept.extra.FILE";
    /**
     * Read from FileDownloader error replies and written by the two-argument broadcastError.
     */
    public static final String EXTRA_ERROR_MESSAGE =
        "com.ixtato.innossbyopesept.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER =
        "com.ixtato.innossbyopesept.extra.ACCEPT_HEADER";
    /**
     * startDownload always sends a list holding only "text/html".
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.ixtato.innossbyopesept.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Read as a long with a default of 0 when the downloader omits it.
     */
    public static final String EXTRA_PROGRESS_BYTES =
        "com.ixtato.innossbyopesept.extra.PROGRESS_BYTES";
    /**
     * Read as a long with a default of 0; it becomes the notification's progress maximum.
     */
    public static final String EXTRA_TOTAL_BYTES =
        "com.ixtato.innossbyopesept.extra.TOTAL_BYTES";

    /**
     * Set in onCreate. Every outgoing broadcast and every receiver registration goes through it,
     * so it must not be used before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose entries cacheMap holds. It is empty until setCurrentFile picks
     * one, and it is the fallback name for save and load actions and the name stamped into
     * download intents.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight; startSaver refuses a second save of the same name, and the saver
     * receiver clears it on any reply.
     */
    private String savingFile;
    /**
     * Name of the load in flight; loadFile refuses a second request for the same name, and the
     * loader receiver clears it.
     */
    private String loadingFile;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update rewrites the same notification rather than
     * starting a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set to the save's start time, not its finish time, so changes made while a save runs still
     * count as unsaved: a save starting at 1000 with a change at 1500 leaves lastSaveTime 1000 <
     * 1500, and hasChanged stays true.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Bumped by the status listener and by completed loads and merges; compared with lastSaveTime
     * in hasChanged.
     */
    private long lastChangeTime;
    /**
     * URIs this service started or saw reported as downloading. It is set to null whenever it
     * empties, so null and empty mean the same thing here.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads holding the service in the foreground; it reaching zero triggers a save
     * and stopForeground.
     */
    private int activeDownloads;
    /**
     * The map for currentFile. It is null after onDestroy, which is why every ServiceHelper method
     * checks it before use.
     */
    AudioCacheMap cacheMap;

    /**
     * Handles AudioCacheLoader replies. Replies flagged MERGE_AND_DELETE come from preload and
     * fold another file's map into the current one; the rest either switch to the loaded map, when
     * it is the current file, or only report completion for a tracked load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
            Intent intent)
        {
            String loadedFile;
            final String action = intent.getAction();
            if("com.ixtato.innossbyopesept.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                loadedFile =
                    intent.getStringExtra(
                        EXTRA_CACHE_FILENAME);
                // Replies with no filename are ignored.
                if((loadedFile != null) && !loadedFile.isEmpty()) {
                    // Merge path: the loaded map takes in the current entries and then replaces
                    // cacheMap, and the loaded file itself is removed.
                    if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean did_merge = false;
                        if((loadedFile != null) && (loadedFile.length() > 0))
                        {
                            // A file that has meanwhile become the current file is not merged into
                            // itself.
                            if (!loadedFile.equals(currentFile))
                            {
                                // The loaded data is reached only through the registry; if nothing
                                // is registered under the name, no merge happens and nothing is
                                // broadcast.
                                AudioCacheMap alternate = AudioCacheService.lookup(loadedFile);
                                if(alternate != null)
                                {
                                    if (alternate != null) {
                                        alternate.deleteListener = deleteListener;
                                        alternate.statusListener = statusListener;
                                        // The current entries are copied into the loaded map
                                        // before it replaces cacheMap, so entries tracked so far
                                        // are kept.
                                        if (alternate != cacheMap) {
                                            if (cacheMap != null) {
                                                alternate.copyFrom(cacheMap);
                                            }
                                        }
                                        cacheMap = alternate;
                                        // Registering the merged map under the current name means
                                        // the next save of currentFile writes the merged contents.
                                        AudioCacheService.register(currentFile, cacheMap);
                                    }
                                    // The preloaded file lives in the app's private files
                                    // directory; once merged it is deleted, and the delete result
                                    // is not used.
                                    File in = getFileStreamPath(loadedFile);
                                    String pathname = in.getAbsolutePath();
                                    if (in.exists()) {
                                        FileDeleteTask del = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleteFinished(boolean success) {

                                            }
                                        });
                                        del.execute(pathname);
                                    }
                                    // Marked so that preload will not ask for this file again.
                                    AudioCacheService.markNotFound(AudioCacheService.this, loadedFile);
                                    if((loadedFile != null) && (loadedFile.length() > 0))
                                    {
                                        if(AudioCacheService.caches != null)
                                        {
                                            // Drops the registry entry under the old name, leaving
                                            // the merged map reachable only through currentFile.
                                            AudioCacheService.caches.remove(loadedFile);
                                        }
                                    }
                                    did_merge = true;
                                }
                            }
                        }
                        if(did_merge) {
                            // A newer change time makes hasChanged true, so the next saveIfChanged
                            // writes the merged map.
                            lastChangeTime =
                                System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }
                    }
                    else if(loadedFile.equals(currentFile)) {
                        // copyfirst is true so entries gathered while the load ran are carried
                        // into the loaded map. loadingFile is cleared only afterwards: if no map
                        // is registered under this name and loadingFile still holds it, the
                        // loadFile call inside selectCache sees the name in flight and does not
                        // start a second load.
                        selectCache(loadedFile, true);
                        if(loadedFile.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        lastChangeTime =
                            System.currentTimeMillis();
                        broadcastLoaded(loadedFile);
                        loadingFile = "";
                    }
                    else if(loadedFile.equals(loadingFile)) {
                        broadcastLoaded(loadedFile);
                        loadingFile = "";
                    }
                }
            }
            else if("com.ixtato.innossbyopesept.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                loadedFile =
                    intent.getStringExtra(
                        EXTRA_CACHE_FILENAME);
                // Only the tracked load is reported, so a late reply for an older request is
                // ignored.
                if((loadedFile != null) && loadedFile.equals(loadingFile)) {
                    broadcastCancelled(loadedFile);
                    loadingFile = "";
                }
            }
            else if("com.ixtato.innossbyopesept.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                loadedFile =
                        intent.getStringExtra(
                                EXTRA_CACHE_FILENAME);
                // For a preload, a missing file is remembered in preferences so preload skips it
                // next time; no error is broadcast.
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, loadedFile);
                } else if((loadedFile != null) && loadedFile.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if("com.ixtato.innossbyopesept.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                loadedFile =
                        intent.getStringExtra(
                                EXTRA_CACHE_FILENAME);
                // Errors from preloads are dropped; only a failure of the tracked load is
                // reported.
                if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    if((loadedFile != null) &&
                            loadedFile.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, acting only on the one whose filename matches savingFile.
     * Each outcome clears savingFile so the same name can be saved again, then starts any load
     * waiting in pendingLoad.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
            Intent intent)
        {
            String in_saved_file;
            final String action = intent.getAction();
            if("com.ixtato.innossbyopesept.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                in_saved_file =
                    intent.getStringExtra(
                        EXTRA_CACHE_FILENAME);
                if((in_saved_file != null) &&
                    in_saved_file.equals(savingFile))
                {
                    // Uses the start time so that changes made during the save keep hasChanged
                    // true, as traced on lastSaveTime.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(in_saved_file);
                    savingFile = "";
                    if((pendingLoad != null) && (pendingLoad.length() > 0)) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if("com.ixtato.innossbyopesept.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                in_saved_file =
                    intent.getStringExtra(
                        EXTRA_CACHE_FILENAME);
                if((in_saved_file != null) &&
                        in_saved_file.equals(savingFile))
                {
                    broadcastCancelled(in_saved_file);
                    savingFile = "";
                    if((pendingLoad != null) && (pendingLoad.length() > 0)) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if("com.ixtato.innossbyopesept.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                in_saved_file =
                    intent.getStringExtra(
                        EXTRA_CACHE_FILENAME);
                if((in_saved_file != null) &&
                    in_saved_file.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if((pendingLoad != null) && (pendingLoad.length() > 0)) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service creates or adopts; it turns the map's delete results into
     * DELETED or ERROR broadcasts, the error text naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String from_uri,
            String pathname,
            boolean was_deleted)
        {
            if(was_deleted) {
                broadcastDeleted(from_uri, pathname);
            }
            else {
                broadcastError(from_uri, getString(R.string.unable_to_delete_file, pathname));
            }
        }
    };

    /**
     * Static, so entries outlive any one service instance. It is created on the first register
     * call, and ConcurrentHashMap rejects null keys and values, which register's checks keep out.
     */
    static private Map<String, AudioCacheMap> caches;


    /**
     * A null or empty key is ignored, a null cache removes the entry, and any other cache replaces
     * whatever was stored under that key.
     */
    public static void register(
        String context_key,
        AudioCacheMap cache)
    {
        if((context_key != null) && (context_key.length() > 0))
        {
            if (caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null)
            {
                if (cache != null)
                {
                    caches.put(context_key, cache);
                }
                else
                {
                    caches.remove(context_key);
                }
            }
        }
    }

    /**
     * Returns null when the key is null or empty, when nothing was ever registered, or when the
     * key has no entry.
     */
    public static AudioCacheMap lookup(String context_key) {
        AudioCacheMap result = null;
        if((context_key != null) && (context_key.length() > 0) && (caches != null))
        {
            result = caches.get(context_key);
        }
        return result;
    }

    /**
     * Every status change bumps lastChangeTime, so hasChanged turns true; it also broadcasts the
     * change and forwards it when an external listener is set. onDestroy compares maps against
     * this instance to find the ones to detach.
     */
    private ServiceHelper.StatusListener statusListener =
        new ServiceHelper.StatusListener()
    {
        @Override
        public void onStatusChanged(
            String from_uri,
            CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(from_uri, status);
            if(externalStatusListener != null) {
                externalStatusListener.onStatusChanged(from_uri, status);
            }
        }
    };

    private StatusListener externalStatusListener;

    /**
     * Field initializers run before this body, so deleteListener is already set; the status
     * listener is attached only in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The cache folder and the network check need the app context
        CachePrefs.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // notificationBuilder uses, and the channel is low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel downloadChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            downloadChannel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET);
            downloadChannel.setShowBadge(false);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadChannel);
        }
        // A missing map or the EMPTY placeholder is replaced, so the listener assignment below
        // always has a real map.
        if((cacheMap == null) ||
            (cacheMap == AudioCacheMap.EMPTY))
        {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only when its field is null; onDestroy
        // unregisters them and sets the fields back to null.
        if(downloaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.ixtato.innossbyopesept.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixtato.innossbyopesept.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixtato.innossbyopesept.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixtato.innossbyopesept.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixtato.innossbyopesept.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.ixtato.innossbyopesept.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixtato.innossbyopesept.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixtato.innossbyopesept.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh receiver starts with no save in flight, so an old name cannot block a
                // new save.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.ixtato.innossbyopesept.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixtato.innossbyopesept.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixtato.innossbyopesept.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixtato.innossbyopesept.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise starts with no load in flight.
                loadingFile = "";
            }
        }
        // Catches AudioCacheUpdater replies for downloads recorded into a cache file other than
        // the current one.
        if(updaterReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.ixtato.innossbyopesept.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixtato.innossbyopesept.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixtato.innossbyopesept.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link Context#startService}, providing the arguments it supplied and a
     * unique integer token representing the start request.  Do not call this method directly.
     *
     * @param intent
     * @param flags
     * @param startId
     */
    @Override
    public int onStartCommand(Intent intent,
        int flags,
        int startId)
    {
        final String action = intent.getAction();
        if (action.equals(ACTION_START))
        {

        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // With no filename given, the current file is saved; if that is empty too, startSaver
            // receives a null or empty name and starts nothing.
            String cache_file =
                intent.getStringExtra(EXTRA_CACHE_FILENAME);
            if((cache_file == null) ||
                (cache_file.length() == 0))
            {
                if((currentFile != null) &&
                    (currentFile.length() > 0))
                {
                    cache_file = currentFile;
                }

            }
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only if a change came after the last
            // save start.
            if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                hasChanged())
            {
                saveFile(cache_file);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Same fallback to currentFile as for saves; loadFile ignores an empty name or a name
            // already loading.
            String cache_file =
                intent.getStringExtra(EXTRA_CACHE_FILENAME);
            if((cache_file == null) ||
                (cache_file.length() == 0))
            {
                if((currentFile != null) &&
                    (currentFile.length() > 0))
                {
                    cache_file = currentFile;
                }

            }
            loadFile(cache_file);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {

        }
        else if(action.equals(ACTION_DOWNLOAD))
        {
            startDownload(
                intent.getStringExtra(EXTRA_FROM_URI),
                intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else if (action.equals(ACTION_DELETE))
        {
            deleteCachedFile(
                intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver nothing.
        return START_NOT_STICKY;
    }

    /**
     * This is called if the service is currently running and the user has removed a task that
     * comes from the service's application.  If you have set
     * ServiceInfo#FLAG_STOP_WITH_TASK then you will not receive this
     * callback; instead, the service will simply be stopped.
     *
     * @param rootIntent
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // Receivers are removed first, so replies to the final save below never reach this
        // instance.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveIfChanged lets the final save start even if an
            // earlier save of the same name never replied.
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set; after the null assignment below there would be nothing
        // to save.
        saveIfChanged();
        // The maps may stay in the static registry after this service is gone. Detaching the
        // listeners stops them from calling back into a destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if(caches != null) {
            for(AudioCacheMap map : caches.values()) {
                // Only maps whose listener belongs to this instance are detached; maps attached by
                // another instance keep theirs.
                if(map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        // After this, the ServiceHelper methods return their empty defaults.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Saves the current map under currentFile only when hasChanged reports a change since the last
     * save start.
     */
    private void saveIfChanged() {
        if(hasChanged()) {
            long now = System.currentTimeMillis();
            saveFile(currentFile);
        }
    }

    /**
     * Always saves cacheMap, whatever file name is given.
     */
    private void saveFile(final String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts nothing for a null or empty name, a null map, or a name already being saved. The map
     * is registered under the filename before the saver starts, because the intent carries only
     * the name. On API 26 and later, startForegroundService requires the saver to enter the
     * foreground within the system's time limit.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        boolean do_save = true;
        if((filename == null) ||
            (filename.length() == 0) ||
            (map == null)) {
            do_save = false;
        }
        else if(filename.equals(savingFile)) {
            do_save = false;
        }
        if(do_save) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            register(filename, map);
            saveIntent.putExtra(EXTRA_CACHE_FILENAME, filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this,
                saveIntent);
        }
    }

    /**
     * Sends an error with no details, EXTRA_FILE being an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Name of a load waiting for the current save to finish; the saver receiver starts it and
     * clears it.
     */
    private String pendingLoad = "";

    /**
     * loadingFile is set before the loader starts, so a repeat request for the same name is
     * skipped until the loader replies.
     */
    final void loadFile(final String filename)
    {
        if((filename != null) &&
            !filename.isEmpty() &&
            !filename.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_CACHE_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if(filename.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * Makes filename current. With a registered map, that map takes the listeners and, when
     * copyfirst is set, a copy of the outgoing map's entries. With none, a new empty map is
     * registered and a load is requested, and the outgoing entries are not carried over.
     * currentFile is updated in both cases.
     */
    private void selectCache(
        final String filename,
        boolean copyfirst)
    {
        AudioCacheMap alternate = lookup(filename);
        if(alternate == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            register(filename, cacheMap);
            loadFile(filename);
        }
        else {
            alternate.deleteListener = deleteListener;
            alternate.statusListener = statusListener;
            if(copyfirst) {
                if(cacheMap != null) {
                    if (alternate != cacheMap) {
                        alternate.copyFrom(cacheMap);
                    }
                }
            }
            cacheMap = alternate;
        }
        currentFile = filename;
    }

    /**
     * A strict comparison: with both times at 0, no change is reported.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Handles AudioCacheUpdater replies keyed by EXTRA_KEY. A save fires any autoplay intent and
     * reports DOWNLOADED; for URIs still pending, each outcome also removes the URI and lowers
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.ixtato.innossbyopesept.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String from_uri =
                    intent.getStringExtra(EXTRA_KEY);
                if((from_uri != null) && (from_uri.length() > 0)) {
                    final String to_path =
                        intent.getStringExtra(EXTRA_PATH);
                    if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    {
                        // A cancelled PendingIntent is skipped without an error.
                        PendingIntent ready = (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (ready != null)
                        {
                            try
                            {
                                ready.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // Only URIs in pendingDownloads change the count; other successful replies are
                    // just broadcast.
                    if(isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from_uri, to_path);
                        // The count is clamped at zero. At zero the current map is saved if
                        // changed, and stopForeground(true) removes the download notification.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            }
            else if("com.ixtato.innossbyopesept.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String from_uri =
                    intent.getStringExtra(EXTRA_KEY);
                if((from_uri != null) && (from_uri.length() > 0) &&
                        isPending(from_uri)) {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("com.ixtato.innossbyopesept.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String from_uri =
                        intent.getStringExtra(EXTRA_KEY);
                if((from_uri != null) && (from_uri.length() > 0) &&
                        isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Relays FileDownloader broadcasts. Each branch acts only when the download was started under
     * currentFile or the URI is tracked by cacheMap. The actions are exclusive, so although the
     * branches are separate ifs, only one runs for a given intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
            Intent intent)
        {
            final String action = intent.getAction();
            String completed_cache_file =
                intent.getStringExtra(
                        EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was requested while the same cache file was current.
            boolean is_current_file = (completed_cache_file != null) && completed_cache_file.equals(currentFile);

            if("com.ixtato.innossbyopesept.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri =
                    intent.getStringExtra(EXTRA_FROM_URI);
                if((from_uri != null) &&
                    (from_uri.length() > 0) &&
                    (is_current_file || cacheMap.contains(from_uri)))
                {
                    final String to_path =
                        intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADING);
                    // The URI goes into pendingDownloads without raising activeDownloads, so a
                    // download this service did not start can still lower the count later; the
                    // clamp at zero keeps it from going negative.
                    addPending(from_uri);
                    broadcastDownloading(from_uri, to_path);
                }
            }
            if("com.ixtato.innossbyopesept.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri =
                    intent.getStringExtra(EXTRA_FROM_URI);
                if((from_uri != null) && (from_uri.length() > 0))
                {
                    if(is_current_file || cacheMap.contains(from_uri)) {
                        final String to_path =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // Marks the entry as stored on disk and then sets its state, which goes
                        // through the map's status listener.
                        cacheMap.setDownloaded(from_uri, true);
                        cacheMap.setState(from_uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent ready = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (ready != null) {
                                try {
                                    ready.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed from pendingDownloads, because removal
                        // would make isPending false.
                        boolean was_active = (is_current_file || isPending(from_uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        if (was_active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloaded for another cache file: let the updater record it there
                    if(!is_current_file)
                    {
                        final String to_path =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater needs all three of cache file, URI and path; with any one
                        // missing, nothing is sent.
                        if (((completed_cache_file != null) && !completed_cache_file.isEmpty()) &&
                                ((from_uri != null) && !from_uri.isEmpty()) &&
                                ((to_path != null) && !to_path.isEmpty())) {
                            Intent setIntent = new Intent(
                                    "com.ixtato.innossbyopesept.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle incoming_extras = intent.getExtras();
                                // Incoming extras such as autoplay and its PendingIntent are
                                // passed along, and the explicit puts below override any keys of
                                // the same name.
                                setIntent.putExtras(incoming_extras);
                            }
                            setIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, completed_cache_file);
                            setIntent.putExtra(EXTRA_KEY, from_uri);
                            setIntent.putExtra(EXTRA_PATH, to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                        }
                    }
                }
            }
            // Updates the ongoing notification with the file name and progress.
            if("com.ixtato.innossbyopesept.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from_uri =
                    intent.getStringExtra(EXTRA_FROM_URI);
                if((from_uri != null) &&
                    (from_uri.length() > 0) &&
                    (is_current_file || cacheMap.contains(from_uri)))
                {
                    long progress_bytes =
                        intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    long file_bytes =
                        intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Keeps the text after the last separator, trying '/' then '\\':
                    // "/a/b/song.mp3" gives "song.mp3", "c:\\x\\t.mp3" gives "t.mp3", and a path
                    // with neither stays whole.
                    String filename = "";
                    if(path != null) {
                        filename = path;
                        int separator_index = filename.lastIndexOf('/');
                        if(separator_index < 0) {
                            separator_index = filename.lastIndexOf('\\');
                        }
                        if(separator_index >= 0) {
                            filename =
                                    filename.substring(separator_index + 1);
                        }
                    }
                    Notification notification = notificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)file_bytes, (int)progress_bytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if("com.ixtato.innossbyopesept.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri =
                    intent.getStringExtra(EXTRA_FROM_URI);
                if((from_uri != null) && (from_uri.length() > 0) &&
                        (is_current_file || cacheMap.contains(from_uri)))
                {
                    cacheMap.setState(from_uri, CacheItem.CacheState.CANCELLED);
                    // The count drops only for downloads started under the current file or still
                    // pending.
                    if(is_current_file || isPending(from_uri)) {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if("com.ixtato.innossbyopesept.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if((from_uri != null) &&
                        (from_uri.length() > 0) &&
                        (is_current_file || cacheMap.contains(from_uri))) {
                    cacheMap.setState(from_uri, CacheItem.CacheState.ERROR);
                    // The downloader's message, when present, goes out in EXTRA_FILE; otherwise a
                    // detail-free error is sent.
                    String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error_message != null && error_message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, error_message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean was_active = (is_current_file || isPending(from_uri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if(was_active) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Created on first use for channel "audio_cache" as an ongoing, silent notification. The
     * builder is shared, so content text left over from a progress update stays until
     * startDownload resets it.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on demand; adding a URI that is already present changes nothing.
     */
    private void addPending(String from_uri) {
        if(pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(from_uri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String from_uri) {
        return (pendingDownloads != null) &&
                (from_uri != null) &&
                pendingDownloads.contains(from_uri);
    }

    // DOWNLOAD MANAGER FUNCTIONS

    // Download an audio file if not already cached.
    public final boolean download(String from_uri) {
        // Same as startDownload with no overwrite, no autoplay and no ready intent.
        return startDownload(from_uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when an existing cached file is reused, or
     * when a download is queued. It returns false when cacheMap is null, the URI is empty, or a
     * download is needed but CachePrefs.isAllowed() is false.
     */
    public final boolean startDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent ready) {
        if(isPending(from_uri)) {
            return true;
        }
        Notification notification = notificationBuilder()
                .setContentText("")
                .build();
        // Every download started adds one to activeDownloads. The receivers subtract
        // one per finished, cancelled or failed pending download and clamp the count at zero.
        boolean result = false;
        if((cacheMap != null) && (from_uri != null) && (from_uri.length() > 0)) {
            String file_path;
            boolean should_download = true;
            // An entry marked cached whose file is gone from disk falls through and is downloaded
            // again.
            if (!overwrite && cacheMap.isCached(from_uri)) {
                file_path = cacheMap.getPath(from_uri);
                if (new File(file_path).exists()) {
                    should_download = false;
                    cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from_uri, file_path);
                    result = true;
                }
            }
            if (should_download && CachePrefs.isAllowed()) {
                cacheMap.setState(from_uri, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before a path inside it is allocated; the
                // mkdirs result is not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                file_path = cacheMap.allocatePath(from_uri);
                // The path is stored in the map before the intent is built, so the intent's
                // EXTRA_TO_PATH matches the entry.
                cacheMap.setPath(from_uri, file_path);
                Intent intent = new Intent(
                        this,
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from_uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from_uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamps the current cache file so the replies can be matched to it through
                // is_current_file.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP,
                        System.currentTimeMillis());
                if (ready != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, ready);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                unacceptable_mime_types.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable_mime_types);
                // The count rises and the service enters the foreground before the downloader
                // starts, so the first reply finds the counter already raised.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPending(from_uri);
                result = true;
            }
        }
        return result;
    }

    // Stop downloading an audio file
    public final void cancelDownload(String from_uri) {
        if ((cacheMap != null) && (from_uri != null) && (from_uri.length() > 0)) {
            final CacheItem.CacheState state = cacheMap.getState(from_uri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent(
                        "com.ixtato.innossbyopesept.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from_uri);
                intent.putExtra(EXTRA_TIMESTAMP,
                        System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a cached entry passes the checks, before the asynchronous delete finishes;
     * the outcome arrives as a DELETED or ERROR broadcast. It returns false when cacheMap is null,
     * the URI is empty, CachePrefs.isAllowed() is false or the entry is not cached.
     */
    public final boolean deleteCachedFile(final String from_uri) {
        boolean did_delete = false;
        if ((cacheMap != null) && (from_uri != null) && (from_uri.length() > 0) && CachePrefs.isAllowed() && cacheMap.isCached(from_uri)) {
            final String pathname = cacheMap.getPath(from_uri);
            if (pathname != null)
            {
                if (pathname.length() > 0)
                {
                    File test = new File(pathname);
                    if (test.exists())
                    {
                        FileDeleteTask del = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success)
                            {
                                // A successful delete clears the downloaded flag and returns the
                                // entry to READY.
                                if (success)
                                {
                                    cacheMap.setDownloaded(from_uri, false);
                                    cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(from_uri, pathname);
                                }
                                else
                                {
                                    broadcastError(from_uri, getString(R.string.unable_to_delete_file, pathname));
                                }
                            }
                        });
                        del.execute(pathname);
                    } else
                    {
                        // If the file is already gone, the entry is reset quietly with no
                        // broadcast.
                        cacheMap.setDownloaded(from_uri, false);
                        cacheMap.setState(from_uri, CacheItem.CacheState.READY);

                    }
                }
            }
            did_delete = true;
        }
        return did_delete;
    }

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, so a listener's IntentFilter must list that
     * category for the intent to match.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_CACHE_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_CACHE_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error message for a file.
     */
    final void broadcastError(final String from_uri, final String error_message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error_message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, from_uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_CACHE_FILENAME names the file whose save completed.
     */
    void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_CACHE_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(
            final String from_uri,
            final String target_filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, target_filename);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastAlreadyInCache(
            final String from_uri,
            final String to_path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(
            final String from_uri,
            final String pathname) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, pathname);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(
            final String from_uri,
            final String to_path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final CacheItem getItem(String key) {
        // Without a map, an empty CacheItem is returned instead of null.
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String key) {
        return (cacheMap != null) ? cacheMap.contains(key) : false;
    }

    /**
     * Is the item downloaded?
     *
     * @param key
     * @return
     */
    @Override
    public final boolean isCached(String key) {
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }

    @Override
    public final String getFilePath(String key) {
        // Without a map, the path is an empty string.
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    @Override
    public final void setProgress(String key, int percent_complete) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, percent_complete);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean is_downloaded) {
        if(cacheMap != null) {
            cacheMap.setDownloaded(key, is_downloaded);
        }
    }

    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        if(cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    // Stores a tracked item's playback position; the screens reset it to 0 to start a track over
    public final void setPlaybackPosition(String key, int ms) {
        if(cacheMap != null) {
            cacheMap.setPlaybackPosition(key, ms);
        }
    }

    // The path of a cached file, by the fileName its CacheItem holds
    public final String getCachedFilePath(String fileName) {
        // The path is built from the EMPTY map's directory, so it does not depend on cacheMap and
        // works even after onDestroy.
        return new File(AudioCacheMap.EMPTY.getDirectory(), fileName).getPath();
    }

    /**
     * EXTRA_FILE carries the table_area key, and the status travels as its enum name.
     */
    void broadcastStatus(String table_area, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, table_area);
        broadcastManager.sendBroadcast(intent);
    }

    // Is this a cache that already exists, or is it a different one and we need to copy it in first?
    // If its new then we need to go to cache and re-create it
    public final void setCurrentFile(
            final String new_filename) {
        // With a map present, there are three cases: same name, nothing happens; a different name
        // while one is current, the old map is registered and saved under the old name and then
        // the new one is selected without copying; no current name yet, the new cache takes the
        // entries gathered so far. Example: "a" current, "b" requested, so "a" is saved and "b"
        // loaded or adopted.
        if (new_filename.length() > 0) {
            boolean skip_copy = false;
            if (cacheMap != null) {
                if (new_filename.equals(currentFile)) {
                    skip_copy = true;
                }
                else if ((currentFile != null) && (currentFile.length() > 0)) {
                    AudioCacheService.register(currentFile, cacheMap);
                    saveFile(currentFile);
                } else {
                    selectCache(new_filename, true);
                    skip_copy = true;
                }
            }
            if(!skip_copy) {
                selectCache(new_filename, false);
            }
        }
    }

    // Pre-load a cache that we may (or may not) need
    public final void preload(String filename) {
        // Files marked not found and the current file are skipped; otherwise the loader runs with
        // MERGE_AND_DELETE, and its reply is merged into the current map by the loader receiver.
        if(filename.length() > 0) {
            boolean do_preload = true;
            if(do_preload && (filename.length() > 0)) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(prefs != null) {
                    // The preferences file and the "notfound_" key prefix must match those used by
                    // markNotFound.
                    boolean is_marked = prefs.getBoolean("notfound_" + filename, false);
                    if(is_marked) {
                        do_preload = false;
                    }
                }
            }
            if(do_preload) {
                if (!filename.equals(currentFile)) {
                    final Intent intent =
                            new Intent(
                                    this,
                                    AudioCacheLoader.class);
                    intent.putExtra(
                            EXTRA_CACHE_FILENAME,
                            filename);
                    intent.putExtra(
                            EXTRA_MERGE_AND_DELETE,
                            true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Static, so a receiver can call it with any Context; apply() writes the flag to disk in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
}
