package com.ixtato.innossbyopesept;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup for the track-info dialog, run in the background: it hands its result, or a cancel, to
 * the screen's callbacks on the main thread. The params are Objects because the screens execute
 * every lookup (a URL or an AssetFileDescriptor) through this base type.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, ListenerStats> {
    public interface Callbacks {
        void onTrackInfo(ListenerStats result);

        // Audio587200's callbacks take no notice of a cancel.
        default void onCancel() {
        }
    }

    private final Callbacks callbacks;

    TrackInfoTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onPostExecute(ListenerStats result) {
        callbacks.onTrackInfo(result);
    }

    @Override
    protected void onCancelled() {
        callbacks.onCancel();
    }

    /** The title tag of the retriever's source, the tag the dialog shows; none() without one. */
    static ListenerStats readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title != null ? new ListenerStats(title) : ListenerStats.none();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
