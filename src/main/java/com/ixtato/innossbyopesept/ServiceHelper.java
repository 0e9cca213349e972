/*
 * Readers look a track up by key, and writers update its progress, download flag and CacheState;
 * StatusListener receives a track's URI with a CacheState.
 */
package com.ixtato.innossbyopesept;

/**
 * The offline cache's view of its tracks, keyed by the track's URI.
 */
public interface ServiceHelper
{
    interface StatusListener {
        void onStatusChanged(String from_uri, CacheItem.CacheState status);
    }

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setProgress(String key, int percent_complete);

    void setDownloaded(String key, boolean is_downloaded);

    void setState(String key, CacheItem.CacheState state);
}
