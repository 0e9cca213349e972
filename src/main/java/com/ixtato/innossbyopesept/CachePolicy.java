/*
 * Answers two checks before any caching work: whether the cache folder can be used and whether a
 * download can start now. Both answer no until CachePrefs has a context.
 */
package com.ixtato.innossbyopesept;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether cached files can be trusted and new ones fetched right now.
 */
public final class CachePolicy
{
    private CachePolicy() {
    }

    // The cache folder is there, or can be made
    public static boolean isStorageReady() {
        if (!CachePrefs.isAllowed()) {
            return false;
        }
        // The folder comes from AudioCacheMap.EMPTY; mkdirs also makes missing parents, and false
        // from it means the folder could not be made.
        File folder = new File(AudioCacheMap.EMPTY.getDirectory());
        return folder.isDirectory() || folder.mkdirs();
    }

    // Caching is allowed and a network is connected
    public static boolean canDownload() {
        if (!CachePrefs.isAllowed()) {
            return false;
        }
        ConnectivityManager connectivity =
            (ConnectivityManager) CachePrefs.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        NetworkInfo network = (connectivity != null) ? connectivity.getActiveNetworkInfo() : null;
        return (network != null) && network.isConnected();
    }
}
