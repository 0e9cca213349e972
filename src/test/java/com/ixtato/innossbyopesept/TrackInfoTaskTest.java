/*
 * Checks the track-info tasks by replacing the AsyncTask executor with a list, so background work
 * runs only when a test runs it, and idling the main looper then delivers the callbacks. Results
 * and cancellations are gathered through the shared Callbacks into results and cancels.
 * RemoteInfoTask reads a stream server's status page from TestHttpServer and parses it into
 * ListenerStats. UrlInfoTask reads a file's tags through Robolectric's MediaMetadataRetriever
 * shadow and hands a TrackInfo, or null, to its consumer.
 */
package com.ixtato.innossbyopesept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Each task's background work lands here instead of running, until a test runs it.
     */
    private final List<Runnable> background = new ArrayList<>();
    private final List<ListenerStats> results = new ArrayList<>();
    /**
     * Counts onCancel calls, kept apart from results.
     */
    private int cancels;
    private final TrackInfoTask.Callbacks callbacks = new TrackInfoTask.Callbacks() {
        @Override
        public void onTrackInfo(ListenerStats result) {
            results.add(result);
        }

        @Override
        public void onCancel() {
            cancels++;
        }
    };

    @Before
    public void holdBackgroundWork() {
        // Installed before each test, so every task executed in it queues its work in background.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** Executes the task as the screens do, runs its background work, then the main looper. */
    private ListenerStats lookup(RemoteInfoTask task, Object param) {
        results.clear();
        task.execute(param);
        for (Runnable work : background)
            work.run();
        background.clear();
        shadowOf(Looper.getMainLooper()).idle();
        // Each lookup must deliver exactly one result.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void streamStatsComeFromTheServersStatusPage() throws Exception {
        try (TestHttpServer server = new TestHttpServer(0)) {
            // The body's comma fields give, in order: current listeners 12, status 1, peak 40, max
            // 100, unique 9 and bitrate 128. The rest, commas included, is the song title "Artist
            // - Song, Live".
            server.serve("/7.html", "text/html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>12,1,40,100,9,128,Artist - Song, Live</body></html>");
            // The stream URL has a path, but the page is served at "/7.html" on the same host,
            // which the task reads regardless of the stream's path.
            ListenerStats stats = lookup(new RemoteInfoTask(callbacks), server.url("/stream/;"));
            assertEquals(12, stats.currentListeners);
            assertEquals(1, stats.status);
            assertEquals(40, stats.peakListeners);
            assertEquals(100, stats.maxListeners);
            assertEquals(9, stats.uniqueListeners);
            assertEquals(128, stats.bitrate);
            assertEquals("Artist - Song, Live", stats.getSongTitle());
        }
    }

    @Test
    public void unreachableServerOrMalformedPageGivesNone() throws Exception {
        String unreachable;
        try (TestHttpServer server = new TestHttpServer(0)) {
            // A page without the fields and one with a non-numeric field both give none().
            for (String page : new String[]{"<html><body>Not a status page</body></html>",
                                            "<html><body>12,1,forty,100,9,128,Song</body></html>"}) {
                server.serve("/7.html", "text/html", page);
                // The page is the failure message, and assertSame requires the shared none()
                // instance, not an equal copy.
                assertSame(page, ListenerStats.none(), lookup(new RemoteInfoTask(callbacks), server.url("/")));
            }
            // Kept after the server closes, so the last lookup hits a port nobody serves.
            unreachable = server.url("/");
        }
        assertSame(ListenerStats.none(), lookup(new RemoteInfoTask(callbacks), unreachable));
    }

    @Test
    public void cancelledLookupCallsCancelOnly() throws Exception {
        try (TestHttpServer server = new TestHttpServer(0)) {
            server.serve("/7.html", "text/html", "<body>12,1,40,100,9,128,Song</body>");
            RemoteInfoTask task = new RemoteInfoTask(callbacks);
            task.execute(server.url("/"));
            // Cancelled before its background work runs; the work still runs, but only onCancel is
            // delivered.
            task.cancel(true);
            for (Runnable work : background)
                work.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, cancels);
        assertTrue(results.isEmpty());
    }

    @Test
    public void aFilesLookupHandsItsTagsOrNullWhenTheFileCantBeRead() {
        List<TrackInfo> infos = new ArrayList<>();
        // Never fetched: the shadow answers by data source, so only the string has to match what
        // addMetadata registered.
        String tagged = "http://localhost:18917/tracks/chime.ogg";
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String unreadable = "http://localhost:18917/tracks/broken.ogg";
        // Reading this source throws, which is the unreadable-file case.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        for (String url : new String[]{tagged, unreadable}) {
            new UrlInfoTask(callbacks, infos::add).execute(url);
            // remove(0) runs exactly the task just executed, keeping the two lookups apart.
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Artist", infos.get(0).artist);
        assertEquals("2001", infos.get(0).year);
        assertNull(infos.get(0).album);
        // The unreadable file gives the consumer null; neither file lookup calls onTrackInfo.
        assertNull(infos.get(1));
        assertTrue(results.isEmpty());
    }
}
