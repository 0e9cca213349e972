package com.ixtato.innossbyopesept;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The playback service. It holds the playlist it plays, which the screens hand it and the playlist
 * managers' hooks renew.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Paused,
        Stopped,
        Playing,
        Preparing
    }

    /**
     * The running service, for the static hooks; set and read on the main thread only.
     */
    private static AudioService instance;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * A playlist manager loaded this playlist (called on its worker thread).
     */
    static void onPlaylistLoaded(Playlist loaded) {
        adoptOnMainThread(loaded);
    }

    /**
     * A playlist manager expanded this playlist (called on its worker thread).
     */
    static void onPlaylistExpanded(Playlist expanded) {
        adoptOnMainThread(expanded);
    }

    private static void adoptOnMainThread(final Playlist renewed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && renewed != null && renewed.isSamePlaylist(service.playlist))
                    service.adopt(renewed);
            }
        });
    }

    /**
     * Takes the new copy of the playlist it holds, on the track it is on.
     */
    private void adopt(Playlist renewed) {
        AudioItem current = playlist.getCurrentItem();
        if (current != null)
            renewed.setCurrentIndex(renewed.indexOfUrl(current.url));
        setPlaylist(renewed);
    }
}
