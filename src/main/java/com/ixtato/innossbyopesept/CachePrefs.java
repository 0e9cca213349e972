/*
 * Keeps the application context for the cache code; isAllowed stays false until init has run.
 */
package com.ixtato.innossbyopesept;

import android.content.Context;

/**
 * The offline cache's settings. AudioCacheService gives it the app context when it is created:
 * the cache folder and the network check need it.
 */
public final class CachePrefs
{
    static Context context;

    private CachePrefs() {
    }

    static void init(Context service) {
        // Stores the application context rather than the service itself, so the static field keeps
        // no service alive.
        context = service.getApplicationContext();
    }

    // Caching may run once the cache knows its app context (its folder is in app storage)
    public static boolean isAllowed() {
        return context != null;
    }
}
