/*
 * An IntentService that handles each request on its worker thread. It reads the JSON index named
 * by EXTRA_CACHE_FILENAME, builds an AudioCacheMap with no listener and hands it to
 * AudioCacheService.register. It then reports back with a local broadcast that carries the
 * filename and echoes EXTRA_MERGE_AND_DELETE. AudioCacheUpdater calls the static read directly.
 */
package com.ixtato.innossbyopesept;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache index file from app storage (written by AudioCacheSaver) into a new map and
 * registers it under the file's name, then answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_FILENAME);
        String result = "LOADED";
        try {
            // Registered before LOADED goes out: the service finds the map only by lookup()
            AudioCacheService.register(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.ixtato.innossbyopesept.AudioCacheLoader.broadcast." + result);
        // Every category of an intent must appear in a receiver's filter, so the filters must list
        // CATEGORY_DEFAULT.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_CACHE_FILENAME, filename);
        done.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * The file is a JSON object by track URI, e.g.
     * {"http://host/a.ogg": {"path": "...", "complete": true, "state": "DOWNLOADED", "progress": 100, "position": 0}}
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; a count of 0 also ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        JSONObject entries = new JSONObject(text.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = entries.getJSONObject(uri);
            // A missing path key, which is how the saver writes a null name, gives null.
            map.setPath(uri, entry.optString("path", null));
            map.setDownloaded(uri, entry.getBoolean("complete"));
            map.setState(uri, CacheItem.CacheState.valueOf(entry.getString("state")));
            map.setProgress(uri, entry.getInt("progress"));
            // setPath above already made the entry, which setPlaybackPosition needs because it
            // skips unknown URIs.
            map.setPlaybackPosition(uri, entry.getInt("position"));
        }
        return map;
    }
}
