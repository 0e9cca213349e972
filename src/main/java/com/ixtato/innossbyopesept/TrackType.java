/*
 * Maps the text in a section's track-types array to a constant, and tells streams apart from the
 * rest.
 */
package com.ixtato.innossbyopesept;

import java.util.Locale;

/**
 * What a track entry is, as a section's track-types array spells it: an asset file, a remote file,
 * a live stream, or a remote playlist (an m3u file) whose entries become tracks.
 */
public enum TrackType {
    ASSET,
    FILE,
    STREAM,
    PLAYLIST;

    /**
     * Trims and upper-cases in Locale.US, so " stream " gives STREAM under any default locale; an
     * unknown name throws IllegalArgumentException.
     */
    static TrackType parse(String value) {
        return valueOf(value.trim().toUpperCase(Locale.US));
    }

    public boolean isStream() {
        return this == STREAM;
    }
}
