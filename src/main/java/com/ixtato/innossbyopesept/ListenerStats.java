/*
 * Immutable record of a stream server's listener figures and current song, with one shared empty
 * value.
 */
package com.ixtato.innossbyopesept;

/**
 * What a stream's track-info lookup found for the info dialog: its listener stats from its server's
 * 7.html page. none() (nothing found) is one instance, which the screens compare by identity.
 */
public final class ListenerStats {
    /**
     * All zeros and an empty title, so its status reads as offline; screens compare against none()
     * by identity, so this must stay the only empty instance.
     */
    private static final ListenerStats NONE = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status; // 0: the stream is offline
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate; // kbps
    /**
     * Read through getSongTitle; the other fields are read directly within the package.
     */
    private final String songTitle;

    /** The values in the order the 7.html page gives them. */
    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ListenerStats none() {
        return NONE;
    }

    String getSongTitle() {
        return songTitle;
    }
}
