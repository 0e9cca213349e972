/*
 * Exercises Playlist, its builder and loader, and AudioItem directly, without services. The tests
 * cover moving through tracks under the repeat and shuffle modes, the JSON file written and read
 * by PlaylistLoader, and expansion of "playlist" entries fetched from TestHttpServer. They also
 * cover cancelling a builder blocked on the network and the rules for matching tracks and
 * playlists. tracks() builds playlists of "file" entries whose localhost URLs are never fetched.
 */
package com.ixtato.innossbyopesept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The playlist's rules: play order under the repeat and shuffle modes, the saved file, expansion of
 * remote playlist entries, and which tracks and playlists count as the same.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3, Playlist.ShuffleMode.SEQUENTIAL);
        // A fresh playlist stands before its first track, so the first AUTOMATIC step lands on
        // index 0.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        // With the default repeat mode, next at the last track (2) fails and the index stays put.
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track on an AUTOMATIC step, but a MANUAL step still moves
        // on, wrapping from 2 to 0.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes back to 0.
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrderIsFollowedAndLedByTheCurrentTrack() {
        // Twenty tracks make a shuffle that happens to keep the sequential order practically
        // impossible, so the assertFalse checks below are reliable.
        Playlist playlist = tracks(20, Playlist.ShuffleMode.SHUFFLE);
        Playlist sequential = tracks(20, Playlist.ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(7);
        // The current index is set before shuffling so the shuffled order starts from track 7.
        playlist.shuffle();
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(sequential));

        // Repeating all, next from the current track plays every other track once, then it again.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        int[] played = new int[20];
        Set<Integer> seen = new HashSet<>();
        // Twenty MANUAL steps under ALL_TRACKS visit the 19 other tracks once each and then return
        // to 7, which gives 20 distinct indices with 7 last.
        for (int i = 0; i < 20; i++) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            played[i] = playlist.getCurrentIndex();
            seen.add(played[i]);
        }
        assertEquals(20, seen.size());
        assertEquals(7, played[19]);
        // Rules out plain sequential wrapping from 8, so the steps really follow the shuffled
        // order.
        assertFalse(Arrays.equals(new int[] {8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 0, 1, 2, 3, 4, 5, 6, 7}, played));
        // Previous steps walk the same shuffled order backwards, from played[19] back through
        // played[18] to played[0].
        for (int i = 18; i >= 0; i--) {
            playlist.moveToPrevious();
            assertEquals(played[i], playlist.getCurrentIndex());
        }

        // Back to sequential, the list order is played again.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(7);
        // In sequential mode, next follows index order again: 7 goes to 8.
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(8, playlist.getCurrentIndex());
        assertTrue(playlist.hasSameOrder(sequential));
    }

    @Test
    public void fileRoundTripKeepsTracksAndFolder() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.ixtato.innossbyopesept.Audio587196",
                "Audio587199/playlist_1026074_612866_587199");
        builder.author = "Author";
        Playlist playlist = builder.fromResources(app, R.array.Audio587199_track_files, R.array.Audio587199_track_titles,
                R.array.Audio587199_track_descriptions, R.array.Audio587199_track_types).build();
        // Changed after build, so the check below shows per-item edits are written too.
        playlist.getItem(1).location = "Here";
        // Taken before writing, so dateModified can be bounded between this and the time after
        // loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).write(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        assertFalse(loader.isFailed() || loader.isRunning());
        assertTrue(loader.dateModified >= before && loader.dateModified <= System.currentTimeMillis());
        Playlist loaded = loader.createPlaylist(app);
        assertTrue(loaded.isSamePlaylist(playlist) && loaded.hasSameOrder(playlist));
        assertEquals("Audio587199", loaded.folder);
        assertEquals("Author", loaded.author);
        assertEquals("Here", loaded.getItem(1).location);
        // Asset, stream type and the title "Live radio" come from the section's resource arrays
        // and must survive the file.
        assertTrue(loaded.getItem(0).isAsset() && loaded.getItem(2).trackType.isStream());
        assertEquals("Live radio", loaded.getItem(2).title);

        try {
            // A missing file throws FileNotFoundException rather than leaving the loader marked
            // failed.
            new Playlist.PlaylistLoader().load(app, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = app.openFileOutput("p.json", Context.MODE_PRIVATE)) {
            // The unknown track type "VINYL" makes the load end failed instead of throwing.
            out.write("{\"saved\": 1, \"id\": \"x\", \"tracks\": [{\"url\": \"u\", \"type\": \"VINYL\"}]}".getBytes());
        }
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        assertTrue(loader.isFailed());
        loader = new Playlist.PlaylistLoader();
        // A loader already set to CANCELLED does not throw on a missing file; it stays cancelled.
        loader.mode = Playlist.PlaylistLoader.PlaylistLoaderMode.CANCELLED;
        loader.load(app, "absent.json");
        assertTrue(loader.isCancelled());
    }

    @Test
    public void onlyASectionWithARemotePlaylistEntryIsExpandable() {
        // Expandability is decided from a section's type and file arrays alone; only Audio587200's
        // contain a remote playlist entry.
        assertTrue(Playlist.isExpandable(app, R.array.Audio587200_track_types, R.array.Audio587200_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio587199_track_types, R.array.Audio587199_track_files));
    }

    @Test
    public void remotePlaylistEntriesBecomeTheTracksTheyList() throws Exception {
        try (TestHttpServer server = new TestHttpServer(0)) {
            server.serve("/lists/more.m3u", "audio/x-mpegurl",
                    "#EXTM3U\r\n#EXTINF:61,Song A\r\nsongs/a.ogg\r\n\r\n# a comment\r\nhttp://localhost/b.ogg\r\n#EXTINF:-1,Radio\r\n/radio\r\n");
            Playlist playlist = new Playlist.PlaylistBuilder("id", "Audio587200/playlist")
                    .addTracks(new String[] {"tone.ogg", server.url("/lists/more.m3u")}, new String[] {"Tone", "More"},
                            new String[] {"", ""}, new String[] {"asset", "playlist"}).build();
            // The "playlist" entry is replaced by its three listed tracks: 1 asset + 3 = 4.
            assertEquals(4, playlist.size());
            assertEquals(server.url("/lists/songs/a.ogg"), playlist.getItem(1).url);
            assertEquals("Song A", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).isCacheable());
            // The entry with no EXTINF line before it gets a null title.
            assertNull(playlist.getItem(2).title);
            assertEquals(server.url("/radio"), playlist.getItem(3).url);
            assertTrue(playlist.getItem(3).trackType.isStream() && !playlist.getItem(3).isCacheable());

            Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("id", "x").addTracks(
                    new String[] {server.url("/none.m3u")}, new String[] {""}, new String[] {""}, new String[] {"playlist"});
            assertFalse(missing.isRunning() || missing.isCancelled());
            // The failed fetch leaves the builder neither running nor cancelled, and build()
            // returns null.
            assertNull(missing.build());
        }
    }

    @Test
    public void cancelStopsAFetchWaitingOnTheNetwork() throws Exception {
        // A loopback socket with backlog 1 that accepts the connection but never answers, so the
        // fetch blocks on reading the response.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "x");
            final boolean[] returned = {false};
            // returned records that addTracks gives back the builder itself even when cancelled
            // mid-fetch.
            Thread worker = new Thread(() -> returned[0] = builder.addTracks(new String[] {"http://localhost:" + silent.getLocalPort() + "/l.m3u"},
                    new String[] {""}, new String[] {""}, new String[] {"playlist"}) == builder);
            worker.start();
            try (Socket request = silent.accept()) {
                // Reading one byte proves the request has been sent, so the builder is mid-fetch
                // and running when cancel() is called.
                request.getInputStream().read();
                assertTrue(builder.isRunning());
                builder.cancel();
                // The 5 s bound makes a cancel that fails to unblock the fetch show up as a
                // failure rather than a hang.
                worker.join(5000);
                assertFalse(worker.isAlive());
            }
            assertTrue(returned[0]);
            assertTrue(builder.isCancelled());
            assertNull(builder.build());
        }
    }

    @Test
    public void sameTracksAndPlaylists() {
        Playlist playlist = tracks(2, Playlist.ShuffleMode.SEQUENTIAL);
        assertFalse(playlist.isSamePlaylist(null));
        // Playlists of 2 and 1 tracks count as the same playlist, so sameness does not depend on
        // the tracks.
        assertTrue(playlist.isSamePlaylist(tracks(1, Playlist.ShuffleMode.SEQUENTIAL)));
        AudioItem item = playlist.getItem(0);
        AudioItem copy = new AudioItem("Other title", item.url, null, item.trackType);
        // indexOf treats the copy with a different title as another item, while indexOfUrl and
        // areSame accept it.
        assertEquals(-1, playlist.indexOf(copy));
        assertEquals(0, playlist.indexOfUrl(copy.url));
        assertTrue(AudioItem.areSame(null, null) && AudioItem.areSame(item, copy));
        // A null item is never the same as a non-null one, in either order, and a real track does
        // not match empty().
        assertFalse(AudioItem.areSame(item, null) || AudioItem.areSame(null, item) || item.matches(AudioItem.empty()));

        item.details = "Details";
        Parcel parcel = Parcel.obtain();
        // The parcel round trip must keep the title and details as well as what matches()
        // compares.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(read.matches(item));
        assertEquals(item.title, read.title);
        assertEquals("Details", read.details);
    }

    private Playlist tracks(int count, Playlist.ShuffleMode mode) {
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost/" + i + ".ogg";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.shuffleMode = mode;
        // The titles also serve as the descriptions.
        return builder.addTracks(files, titles, titles, types).build();
    }
}
