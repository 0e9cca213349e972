/*
 * Runs the Audio587200 screen against a Host that runs its started services, and against a
 * loopback server that serves an m3u playlist, the bell track and a stream status page. setUp
 * calls AudioCacheService.register for both cache names and makes every source last 61 s with no
 * preparation delay. It also routes AsyncTask work to the host's background list. open() builds
 * the screen and settles; close() destroys it and settles. The tests cover loading and expanding
 * the playlist, playback controls, persistence of repeat and shuffle, the track-info dialog,
 * download-and-play and recreation.
 */
package com.ixtato.innossbyopesept;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The Audio587200 screen as the app joins it: the test is the host, which runs the services the
 * screen binds and starts, and serves the section's remote addresses on the loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio587200Test {
    /**
     * The bell track's remote address, looked up in the cache after download-and-play.
     */
    private static final String BELL = "http://localhost:18917/tracks/bell.ogg";
    private Host host;
    private TestHttpServer server;
    private ActivityController<Audio587200> screen;

    @Before
    public void setUp() throws Exception {
        // The m3u adds one entry, Song A at songs/a.ogg, and the bell is 4096 bytes. Per the
        // dialog test below, the status page gives 12 listeners, 40 peak, 100 max, 9 unique and
        // 128 kbps.
        server = new TestHttpServer(TestHttpServer.PORT)
                .serve("/lists/more.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:61,Song A\nsongs/a.ogg\n")
                .serve("/tracks/bell.ogg", "audio/ogg", new byte[4096])
                .serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song - Live</body></html>");
        AudioCacheService.register("audio_cache.dat", null);
        AudioCacheService.register("Audio587200_cache.dat", null);
        ShadowMediaPlayer.resetStaticState();
        // Every source the screen plays (the tone asset, the remote and the cached file) lasts 61 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        host = new Host();
        // AsyncTask work is queued on the host's background list, so lookups run when the test
        // settles rather than on other threads.
        ShadowPausedAsyncTask.overrideExecutor(host.background::add);
    }

    @After
    public void tearDown() {
        server.close();
        // The current playlist is static, so it is cleared for the next test.
        Audio587200_PlaylistManager.setCurrentPlaylist(null);
        // The screen is destroyed before the host closes.
        close();
        host.close();
    }

    /**
     * Builds the screen through resume and settles, so its LOAD and any EXPAND have run before a
     * test looks.
     */
    private Audio587200 open() {
        screen = Robolectric.buildActivity(Audio587200.class).setup();
        settle();
        return screen.get();
    }

    /**
     * Callable when no screen is open, as in tearDown after a test has already closed it.
     */
    private void close() {
        if (screen != null)
            screen.pause().stop().destroy();
        screen = null;
        settle();
    }

    private void settle() {
        host.runStartedServices();
    }

    /** The playlist manager's jobs the screen has asked for, in order. */
    private List<String> jobs() {
        List<String> jobs = new ArrayList<>();
        // host.started keeps every started intent in order; only those aimed at the playlist
        // manager count.
        for (Intent intent : host.started) {
            // An action ending in .EXPAND is recorded as EXPAND.
            if (intent.getComponent().getClassName().equals(Audio587200_PlaylistManager.class.getName()))
                jobs.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return jobs;
    }

    private static List<String> rows(Audio587200 activity) {
        // Reads titles from the adapter rather than from the views, so rows that aren't laid out
        // still count.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        return titles;
    }

    private void click(Audio587200 activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Opens a row's context menu as a long press does and picks the item of the group given. */
    private void contextAction(Audio587200 activity, int row, int group) {
        assertTrue(activity.onContextItemSelected(contextItem(activity, row, group)));
        settle();
    }

    private static MenuItem contextItem(Audio587200 activity, int row, int group) {
        // Built the way a long press builds it, so the items match what the row offers.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        // No item of that group means the row doesn't offer the action.
        throw new AssertionError("no context item of group " + group);
    }

    private static String text(Audio587200 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio587200 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The refresh item's spinner (an indeterminate ProgressBar, unlike the seek bar) is on screen. */
    private static boolean spinning(View view) {
        // The seek bar is a ProgressBar too but isn't indeterminate, so only the refresh spinner
        // counts, and it must also be shown.
        if (view instanceof ProgressBar)
            return view.isShown() && ((ProgressBar) view).isIndeterminate();
        // Searches the child views depth-first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i)))
                    return true;
            }
        }
        return false;
    }

    @Test
    public void theExpandablePlaylistExpandsOnceThenLoadsItsSavedFile() {
        Audio587200 activity = open();
        // No saved file yet: the manager's LOAD answers NOT_LOADED and the screen asks it to expand.
        assertEquals(asList("LOAD", "EXPAND"), jobs());
        // Song A comes from the expanded m3u, after the section's three tracks.
        assertEquals(asList("Tone", "Bell", "Live radio", "Song A"), rows(activity));
        View firstRow = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals("Tone", ((TextView) firstRow.findViewById(R.id.row_title)).getText().toString());
        // No refresh is in progress after opening.
        assertFalse(spinning(activity.getWindow().getDecorView()));

        // Clears the log so only the refresh's jobs remain.
        host.started.clear();
        // The refresh item spins until settling runs the manager's EXPAND job, then stops.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinning(activity.getWindow().getDecorView()));
        settle();
        assertEquals(asList("EXPAND"), jobs());
        assertFalse(spinning(activity.getWindow().getDecorView()));

        // Reopened, the screen asks for LOAD and then SAVE, with no EXPAND and the same four rows.
        close();
        host.started.clear();
        activity = open();
        assertEquals(asList("LOAD", "SAVE"), jobs());
        assertEquals(asList("Tone", "Bell", "Live radio", "Song A"), rows(activity));
    }

    @Test
    public void aRowTapPlaysTheTrackAndTheControlsFollowTheService() {
        Audio587200 activity = open();
        // Nothing plays yet: the title reads the no-track string and Play is shown.
        assertEquals(host.app.getString(R.string.no_track), text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.play));

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        settle();
        assertTrue(host.audio.isPlaying());
        assertEquals("Tone", host.audio.getCurrentItem().title);
        assertEquals("Tone", text(activity, R.id.track_title));
        // Position 0 and the 61000 ms duration format as 0:00 and 1:01.
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("1:01", text(activity, R.id.time_total));
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));

        // Seeking to 30000 ms shows 0:30 once the screen has caught up with the service.
        host.audio.seekTo(30000);
        settle();
        assertEquals("0:30", text(activity, R.id.time_current));
    }

    @Test
    public void pauseNextAndPreviousGoToTheService() {
        Audio587200 activity = open();
        // Play with nothing chosen starts the first row, Tone.
        click(activity, R.id.play);
        assertEquals("Tone", text(activity, R.id.track_title));

        click(activity, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(shown(activity, R.id.play));

        // Next from a paused Tone plays Bell, and Pause comes back.
        click(activity, R.id.next);
        assertTrue(host.audio.isPlaying());
        assertEquals("Bell", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));

        click(activity, R.id.prev);
        assertEquals("Tone", host.audio.getCurrentItem().title);
        assertEquals("Tone", text(activity, R.id.track_title));
    }

    @Test
    public void repeatAndShuffleCycleWithToastsAndPersist() {
        Audio587200 activity = open();
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            // Each click steps to the next repeat mode and toasts it.
            click(activity, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audio.getRepeatMode());
        }
        // The mode this fourth click leaves doesn't matter: the preference is set to ALL_TRACKS
        // below, before reopening.
        click(activity, R.id.indicator_repeat);
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        // A new screen takes the modes from the preferences and hands them to the service with its playlist.
        close();
        // commit() writes at once, so the new screen reads ALL_TRACKS.
        host.app.getSharedPreferences("com.ixtato.innossbyopesept.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        activity = open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        // Shuffle, chosen before closing, comes back too.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Turning shuffle off stores SEQUENTIAL under PLAYLIST_MODE.
        assertEquals("SEQUENTIAL", host.app.getSharedPreferences("com.ixtato.innossbyopesept.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServersListenerStats() {
        Audio587200 activity = open();
        // Row 2 is Live radio, and group 6 is track info.
        contextAction(activity, 2, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The page's song title follows the stream's title after a blank line; the stats show
        // online status, 12 listeners with 9 unique, peak 40, max 100 and 128 kbps.
        assertEquals("Live radio\n\nSong - Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndNoStreamSection() throws Exception {
        // Tagged before opening, so the asset lookup finds Tone Maker as the artist.
        host.tagAsset("Audio587200/tone.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        Audio587200 activity = open();
        contextAction(activity, 0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void downloadAndPlayGoesToTheBoundCacheAndItsSyncMarksTheTrackPlaying() {
        Audio587200 activity = open();
        // Row 1 is Bell, and group 11 downloads it from the loopback and plays it.
        contextAction(activity, 1, 11);
        assertTrue(host.cache.isCached(BELL));
        assertTrue(host.audio.isPlaying());
        assertEquals("Bell", host.audio.getCurrentItem().title);
        assertFalse(host.audio.isStreaming());
        assertEquals("Bell", text(activity, R.id.track_title));
        // Right after the download, the cache item isn't yet marked PLAYING.
        assertFalse(host.cache.getItem(BELL).state == CacheItem.CacheState.PLAYING);

        // Back on screen, the cache is bound again and CacheSyncTask marks the track the player is on.
        screen.pause().stop();
        settle();
        screen.restart().resume();
        settle();
        assertEquals(CacheItem.CacheState.PLAYING, host.cache.getItem(BELL).state);
    }

    @Test
    public void recreationKeepsTheTitleThePlaylistAndTheTrackInfo() {
        Audio587200 activity = open();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // Tone plays and the live stream's track info is open before recreating.
        settle();
        contextAction(activity, 2, 6);

        // recreate() goes through the saved state; settling lets the new screen reload and rebind.
        screen.recreate();
        settle();
        activity = screen.get();
        assertEquals(asList("Tone", "Bell", "Live radio", "Song A"), rows(activity));
        assertEquals("Tone", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));
        // Robolectric keeps showDialog's dialogs itself, so the host re-shows the managed dialog as
        // Activity.restoreManagedDialogs would; its content comes from the screen's saved state.
        activity.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // Id 2 is the track-info dialog; its title and stats match what was shown before
        // recreation.
        assertEquals("Live radio\n\nSong - Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 12 (9 unique)"));
    }

    @Test
    public void anAssetsPendingTrackInfoIsPreparedAgainWhileTheRecreatedScreensPlaylistLoads() {
        Audio587200 activity = open();
        // Recreated before the lookup has run: the new screen's playlist is still being loaded.
        assertTrue(activity.onContextItemSelected(contextItem(activity, 0, 6)));
        screen.recreate();
        // The host prepares the managed loading dialog again, as Activity.restoreManagedDialogs would.
        screen.get().showDialog(3);
        // Settling runs the queued work; the recreated screen must still end with all four rows.
        settle();
        assertEquals(asList("Tone", "Bell", "Live radio", "Song A"), rows(screen.get()));
    }
}
