package com.ixtato.innossbyopesept;

/** A file tag lookup's callback as the Audio5871xx$17 files implement it. */
interface InfoCallback {
    void onInfoLoaded(TrackInfo info);
}
