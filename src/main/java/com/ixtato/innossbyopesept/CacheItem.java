/*
 * Holds one cached track's state, download progress and saved playback position as plain public
 * fields, with a copy constructor for a field-by-field snapshot.
 */
package com.ixtato.innossbyopesept;

/**
 * One track in the offline cache.
 */
public class CacheItem
{
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    // The file is downloaded and kept in the cache
    public boolean complete;
    // Name of the cached file in the cache folder
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int progress;
    // Stored playback position in milliseconds
    public int position;

    CacheItem() {
    }

    /**
     * All fields are primitives, strings or enum values, so the copy shares nothing mutable with
     * the original.
     */
    CacheItem(CacheItem other) {
        complete = other.complete;
        fileName = other.fileName;
        state = other.state;
        progress = other.progress;
        position = other.position;
    }

    /**
     * A fresh item: incomplete, state NONE, progress and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
