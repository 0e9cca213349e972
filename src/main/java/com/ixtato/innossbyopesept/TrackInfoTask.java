/*
 * A base for background lookups whose outcome reaches the screen on the main thread. A cancel
 * always goes to Callbacks.onCancel, while FileTask subclasses deliver their TrackInfo to an
 * InfoCallback from onPostExecute. Subclasses supply doInBackground. They use readTags to fill a
 * TrackInfo from a retriever that has a data source, and release to free that retriever whatever
 * happens.
 */
package com.ixtato.innossbyopesept;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup for the track-info dialog, run in the background: it hands its result, or a cancel, to
 * the screen's callbacks on the main thread. The params are Objects because the screens execute
 * every lookup (a URL or an AssetFileDescriptor) through this base type.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
    /** A stream's lookup hands its result here; a file's lookup (FileTask) only its cancel. */
    public interface Callbacks {
        void onTrackInfo(ListenerStats result);

        // Audio587200's callbacks take no notice of a cancel.
        default void onCancel() {
        }
    }

    final Callbacks callbacks;

    TrackInfoTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel(), so a cancelled lookup never
     * delivers a result.
     */
    @Override
    protected void onCancelled() {
        callbacks.onCancel();
    }

    /**
     * A file's lookup: hands the file's artist, album and year tags, or null when the file can't be
     * read, to the screen's InfoCallback (its FileInfoCallback).
     */
    abstract static class FileTask extends TrackInfoTask<TrackInfo> {
        private final InfoCallback infoCallback;

        FileTask(Callbacks callbacks, InfoCallback infoCallback) {
            super(callbacks);
            this.infoCallback = infoCallback;
        }

        @Override
        protected void onPostExecute(TrackInfo result) {
            // A null result, the unreadable-file case, is passed on as it is.
            infoCallback.onInfoLoaded(result);
        }

        /**
         * The retriever must already have a data source; each tag the file lacks stays null.
         */
        static TrackInfo readTags(MediaMetadataRetriever retriever) {
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        }

        /**
         * release() declares IOException here, so the exception is printed and swallowed, and
         * callers can use this in a finally block.
         */
        static void release(MediaMetadataRetriever retriever) {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
