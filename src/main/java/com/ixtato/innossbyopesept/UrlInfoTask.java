/*
 * Runs MediaMetadataRetriever against the URL passed first to execute() and returns its tags, or
 * null when the source fails.
 */
package com.ixtato.innossbyopesept;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags; executed with the file's URL. */
public class UrlInfoTask extends TrackInfoTask.FileTask {
    UrlInfoTask(Callbacks callbacks, InfoCallback infoCallback) {
        super(callbacks, infoCallback);
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] must be the URL String; the empty header map adds no request headers.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file can't be had or read: the dialog shows the item's own info.
            return null;
        } finally {
            // Freed on success and on failure alike.
            release(retriever);
        }
    }
}
