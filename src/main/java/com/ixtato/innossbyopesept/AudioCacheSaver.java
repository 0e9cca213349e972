/*
 * An IntentService that stays in the foreground while it writes. For each request it looks up the
 * map AudioCacheService registered under EXTRA_CACHE_FILENAME, writes it as JSON into that private
 * file, and broadcasts the outcome with the filename. AudioCacheUpdater also uses the static write
 * and notification.
 */
package com.ixtato.innossbyopesept;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered under a cache file's name to that file in app storage, then answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_FILENAME);
        // Starts as ERROR, so a name with no registered map is answered with ERROR and the file is
        // left as it was.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.lookup(filename);
        try {
            if (map != null) {
                write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // answered as ERROR
        }
        Intent done = new Intent("com.ixtato.innossbyopesept.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_CACHE_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    // The format AudioCacheLoader.read() reads
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject entries = new JSONObject();
        // Built from a snapshot, so the map's lock is not held while the JSON is built and
        // written.
        for (Map.Entry<String, CacheItem> entry : map.snapshot().entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(entry.getKey(), new JSONObject()
                .put("path", item.fileName)
                .put("complete", item.complete)
                .put("state", item.state.name())
                .put("progress", item.progress)
                .put("position", item.position));
        }
        // MODE_PRIVATE replaces the whole file rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes("UTF-8"));
        }
    }

    // The short-lived foreground notification of the saver and the updater, on the service's channel
    static Notification notification(Context context) {
        // On Android 8 and later this channel id must already exist, or the foreground
        // notification is refused.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setShowWhen(false)
            .build();
    }
}
