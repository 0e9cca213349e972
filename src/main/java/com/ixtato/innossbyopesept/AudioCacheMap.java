/*
 * A table from track URI to CacheItem in which every getter and setter takes the map's own lock.
 * Setters create an entry on first use, while getters for an unknown URI return a default without
 * creating one. File locations are kept as bare names and resolved against one cache folder, where
 * allocatePath picks a free name. Only setState reports changes, to statusListener.
 */
package com.ixtato.innossbyopesept;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by track URI. The service's receivers, the screens' sync task and the
 * saver use a map from different threads, so every access holds its lock; the listener is called
 * outside it.
 */
public class AudioCacheMap
{
    public interface DeleteListener {
        void onDeleteResult(String from_uri, String pathname, boolean was_deleted);
    }

    // A shared placeholder: no listener may be attached to it
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    ServiceHelper.StatusListener statusListener;
    /**
     * Insertion order is kept, so snapshots and saved files list entries in the order they were
     * first made.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }

    // Copies of the entries, in insertion order
    final synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    public final void copyFrom(AudioCacheMap other) {
        // Other's lock is taken inside snapshot and released before this lock is taken, so two
        // maps copying each other never hold both locks at once; matching URIs are overwritten.
        Map<String, CacheItem> copy = other.snapshot();
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public final synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    // The entry for uri, made on first use
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public final void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            entry(uri).state = state;
        }
        // Read once into a local so the check and the call use the same listener; it is notified
        // even when the state did not change.
        ServiceHelper.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public final synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public final synchronized void setDownloaded(String uri, boolean is_downloaded) {
        entry(uri).complete = is_downloaded;
    }

    public final synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.complete;
    }

    public final synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // A stored name "tone.ogg" comes back as getDirectory() + "/tone.ogg".
        return (item != null && item.fileName != null) ? new File(getDirectory(), item.fileName).getPath() : null;
    }

    // Every path is allocated in getDirectory(), so the entry keeps just the file's name
    public final synchronized void setPath(String uri, String path) {
        // "/x/y/tone.ogg" keeps only "tone.ogg", so getPath later reports it under getDirectory(),
        // whatever folder was given.
        entry(uri).fileName = (path != null) ? new File(path).getName() : null;
    }

    public final synchronized void setProgress(String uri, int percent) {
        entry(uri).progress = percent;
    }

    // Only a tracked entry keeps a position
    public final synchronized void setPlaybackPosition(String uri, int ms) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.position = ms;
        }
    }

    // A copy, so a reader on another thread sees one consistent entry
    public final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    // The app-private cache folder for downloaded tracks
    public String getDirectory() {
        // CachePrefs.context must be set before any call; the folder is not created here.
        return new File(CachePrefs.context.getCacheDir(), "audio").getPath();
    }

    /**
     * A file in getDirectory() named after the URI's last segment that no file and no other entry
     * uses yet, e.g. "tone.ogg", then "1_tone.ogg".
     */
    public final synchronized String allocatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Any other character becomes "_": "My Song!.ogg" becomes "My_Song_.ogg".
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty()) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        // Nothing is created or recorded here, so the name counts as taken only once it exists on
        // disk or setPath has stored it for another URI.
        for (int n = 1; file.exists() || isTaken(uri, file.getPath()); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    private boolean isTaken(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Entries hold names only, so names are compared, and the asking URI's own entry never
            // blocks its name.
            if (!entry.getKey().equals(uri) && new File(path).getName().equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }
}
