/*
 * An IntentService, in the foreground while it works, that records one finished download in a
 * cache index file. It takes the filename, key and path extras, updates that file's map and writes
 * it back with AudioCacheSaver.write. It then broadcasts the result, echoing key, path and the
 * autoplay extras whatever the outcome.
 */
package com.ixtato.innossbyopesept;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a key downloaded at a path in a cache file other than the service's
 * current one, saves that file, then answers SAVED (echoing the autoplay extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, does nothing and sends no broadcast.
        if ((intent == null) ||
            !"com.ixtato.innossbyopesept.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        // Uses EXTRA_AUDIO_CACHE_FILENAME, not the EXTRA_CACHE_FILENAME of the loader and saver.
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "SAVED";
        try {
            // The file's map in memory if it is registered, else the file itself, else a new one
            AudioCacheMap map = AudioCacheService.lookup(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the write below creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath goes first, since it creates the entry that the next calls fill.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // Notifies the map's statusListener, if one is set.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.ixtato.innossbyopesept.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_KEY, key);
        done.putExtra(AudioCacheService.EXTRA_PATH, path);
        done.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
            intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        done.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
            (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
