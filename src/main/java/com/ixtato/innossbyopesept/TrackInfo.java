/*
 * Any field is null when the file carries no such tag.
 */
package com.ixtato.innossbyopesept;

/** A file's artist, album and year tags, as the screens' FileInfoCallback classes read them. */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
