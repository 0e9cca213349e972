/*
 * Receives the TrackInfo found once a file tag lookup finishes.
 */
package com.ixtato.innossbyopesept;

/** A file tag lookup's callback as the screens' FileInfoCallback classes implement it. */
interface InfoCallback {
    void onInfoLoaded(TrackInfo info);
}
