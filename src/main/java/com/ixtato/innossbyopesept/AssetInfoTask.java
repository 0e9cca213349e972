/*
 * A background task that points a MediaMetadataRetriever at one asset's bytes and returns what the
 * inherited readTags gives, or null when the data can't be read.
 */
package com.ixtato.innossbyopesept;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset file's tags; executed with the asset's AssetFileDescriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask.FileTask {
    AssetInfoTask(Callbacks callbacks, InfoCallback infoCallback) {
        super(callbacks, infoCallback);
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's span of the shared file descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The file can't be read: the dialog shows the item's own info.
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed either way.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
