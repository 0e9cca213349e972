package com.ixtato.innossbyopesept;

/** A file's artist, album and year tags, as the Audio5871xx$17 files read them. */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
