/*
 * Drives the Audio587199 screen through Robolectric, with a Host that runs the services the screen
 * starts. It checks menus, playback controls, repeat and shuffle persistence, the track-info
 * dialog and download-and-play. setUp resets the shadow player so every source lasts 1000 ms and
 * prepares in 10 ms, then builds the screen and runs the services it started. tearDown destroys
 * the screen before closing the host. The helpers click views or context items and then run
 * whatever services those actions started, and play advances the main looper's clock so delayed
 * work such as preparation, seeks and blinks happens.
 */
package com.ixtato.innossbyopesept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import android.support.v7.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The Audio587199 section as the app joins it: the screen, the player and cache services it binds,
 * the services it starts, and the shadow player playing every source for one second.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio587199Test {
    /**
     * The chime track's remote address; the download test checks that the cache holds it under
     * this key and that its file has the 4096 bytes served.
     */
    private static final String CHIME = "http://localhost:18917/tracks/chime.ogg";

    private Host host;
    private ActivityController<Audio587199> controller;
    private Audio587199 screen;

    @Before
    public void setUp() throws Exception {
        // Shadow player state is static, so it is reset before and after each test to keep one
        // test's media info from reaching the next.
        ShadowMediaPlayer.resetStaticState();
        // Every source lasts 1000 ms and takes 10 ms to prepare, so play(10) lets a started track
        // reach playing, and the total time reads 0:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        host = new Host();
        // setup() takes the screen through create, start and resume; the host runs the services it
        // asked for in the next steps.
        controller = Robolectric.buildActivity(Audio587199.class).setup();
        screen = controller.get();
        host.runStartedServices();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
        ShadowMediaPlayer.resetStaticState();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Runs the host's started services after each click, so a control that starts the player
     * service takes effect before the assertions.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    /**
     * Advances the main looper's clock by millis and runs what was posted with a delay, such as
     * preparation and the 500 ms blink beat.
     */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * group picks the context action (6 opens track info and 11 downloads and plays, in these
     * tests), and track becomes the item id, the row index; the return value says whether the
     * screen handled the item.
     */
    private boolean context(int group, int track) throws Exception {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        boolean handled = screen.onContextItemSelected(item);
        host.runStartedServices();
        return handled;
    }

    /**
     * Builds the options menu as the framework does, create then prepare, so items hidden or
     * checked in onPrepareOptionsMenu show their final state.
     */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void theMenuListsTheOtherSectionsAndOpensThem() {
        Menu menu = optionsMenu();
        assertNotNull(menu.findItem(R.id.shuffle_mode));
        assertNotNull(menu.findItem(R.id.stop));
        // Not expandable: no Refresh; the share flag is off.
        assertEquals(null, menu.findItem(R.id.refresh));
        assertEquals(null, menu.findItem(R.id.share));

        // Items from Menu.FIRST on are the other sections: FIRST+2 is Radio and opens Audio587200,
        // and FIRST opens Audio587196.
        assertEquals("Radio", menu.findItem(Menu.FIRST + 2).getTitle());
        assertTrue(screen.onOptionsItemSelected(menu.findItem(Menu.FIRST + 2)));
        assertEquals("com.ixtato.innossbyopesept.Audio587200", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.onOptionsItemSelected(menu.findItem(Menu.FIRST)));
        assertEquals(Audio587196.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row 1 is Chime; the rows run Tone, Chime, Live radio, as the next and previous steps
        // below confirm.
        rows.getChildAt(1).performClick();
        host.runStartedServices();
        // 10 ms covers the shadow's preparation delay.
        play(10);
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        // The 1000 ms duration formats as 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("Playing", ((TextView) rows.getChildAt(1).findViewById(R.id.row_state)).getText().toString());

        // Dragging the seek bar seeks the player.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true makes this a drag; 500 ms is under one second, so the current time still
        // reads 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        // Lets the seek go through before the player's position is read.
        Host.idle();
        assertEquals(500, host.audio.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));

        // Paused, the time blinks and Play comes back.
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(shown(R.id.play));
        // One 500 ms beat hides the current time, and the next beat shows it again.
        play(500);
        assertFalse(shown(R.id.time_current));
        play(500);
        assertTrue(shown(R.id.time_current));

        // Next from Chime reaches Live radio; two previous steps go back through Chime to Tone.
        click(R.id.next);
        play(10);
        assertEquals("Live radio", text(R.id.track_title));
        click(R.id.prev);
        play(10);
        click(R.id.prev);
        play(10);
        assertEquals("Tone", text(R.id.track_title));

        // Stop from the menu.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        host.runStartedServices();
        assertTrue(host.audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    /**
     * Idles first so that a cursor move has reached the list before the row's state text is read.
     */
    private String rowState(int row) {
        Host.idle();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((TextView) rows.getChildAt(row).findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void whileThePlayerHasAnotherSectionNextAndPreviousOnlyMoveTheCursor() throws Exception {
        // The same tracks under the application's id: another section's playlist to the player.
        Playlist other = new Playlist.PlaylistBuilder(host.app).fromResources(host.app, R.array.Audio587199_track_files,
            R.array.Audio587199_track_titles, R.array.Audio587199_track_descriptions, R.array.Audio587199_track_types).build();
        // With another playlist on the player, next and previous only move this screen's cursor:
        // the player keeps that playlist and stays stopped.
        host.audio.setPlaylist(other);
        // As the asserts show, next, next, previous leave the cursor on row 0, marked Stopped; one
        // more next moves the mark to row 1 and clears row 0.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Stopped", rowState(0));
        click(R.id.next);
        assertEquals("Stopped", rowState(1));
        assertEquals("", rowState(0));
        assertTrue(host.audio.getPlaylist() == other && host.audio.isStopped());
        // Play then starts this section's track under the cursor, Chime.
        click(R.id.play);
        play(10);
        assertEquals("Chime", text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleCycleAndStayChosen() throws Exception {
        // Each click on the repeat indicator steps to the next mode and toasts it: ONE_TRACK,
        // ALL_TRACKS, then OFF.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audio.getRepeatMode());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        // This is picked from the menu after the cycle ended at OFF, so the saved repeat mode
        // becomes ALL_TRACKS.
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));

        // A new screen reads them back and checks them in the menu.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio587199.class).setup();
        screen = controller.get();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.ixtato.innossbyopesept.AudioActivity", Context.MODE_PRIVATE)
                                         .getString("REPEAT_MODE", null));
    }

    @Test
    public void aStreamsTrackInfoShowsItsListenerStatsAndSurvivesRotation() throws Exception {
        // The server is open only inside this block, so the lookup must finish before the block
        // closes it.
        try (TestHttpServer server = new TestHttpServer(TestHttpServer.PORT)) {
            // As the dialog shows, the page's fields give 12 listeners, 9 of them unique, and 128
            // kbps, with Night Song as the song title.
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Night Song</body></html>");
            assertTrue(context(6, 2));
            // This lookup runs on a real background thread, so the test polls for up to 100 rounds
            // of 20 ms and idles the main looper each time, so that the result can be delivered
            // and the dialog shown.
            for (int i = 0; i < 100 && !screen.mShowingTrackInfo; i++) {
                Thread.sleep(20);
                Host.idle();
            }
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live radio\n\nNight Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.contains("Stream is online") && stats.contains("Listeners: 12 (9 unique)") && stats.contains("128 kbps"));

        // Recreated, the screen keeps what the dialog shows (the framework shows its managed dialog again).
        controller.recreate();
        // recreate() gives a new instance, whose saved state must carry the dialog's title and
        // stats.
        assertTrue(controller.get() != screen);
        screen = controller.get();
        assertTrue(screen.mShowingTrackInfo);
        assertEquals("Live radio\n\nNight Song", screen.trackInfoTitle);
        assertEquals(stats, screen.trackInfoShoutcast);
    }

    @Test
    public void anAssetsTrackInfoShowsItsTagsAndNoStreamSection() throws Exception {
        // Gives the tone asset an artist tag for the lookup to find.
        host.tagAsset("Audio587199/tone.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        // AsyncTask work goes to the host's background list instead of a thread, so the lookup
        // completes within context() without the polling the stream test needs.
        ShadowPausedAsyncTask.overrideExecutor(host.background::add);
        assertTrue(context(6, 0));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A short tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // An asset isn't a stream, so the listener-stats view stays hidden.
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void downloadAndPlayCachesTheTrackAndPlaysTheCachedFile() throws Exception {
        try (TestHttpServer server = new TestHttpServer(TestHttpServer.PORT)) {
            // 4096 zero bytes to download; the file length check below matches this size.
            server.serve("/tracks/chime.ogg", "audio/ogg", new byte[4096]);
            // Group 11 on row 1 downloads Chime and plays the cached copy; the server closes right
            // after, so the download must finish within this call.
            assertTrue(context(11, 1));
        }
        play(10);
        assertTrue(host.cache.isCached(CHIME));
        assertTrue(new java.io.File(host.cache.getFilePath(CHIME)).length() == 4096);
        assertTrue(host.audio.isPlaying());
        // Not streaming: the player is on the cached file rather than on the URL.
        assertFalse(host.audio.isStreaming());
        assertEquals("Chime", text(R.id.track_title));
    }

    @Test
    public void theControlsTakeTheThemeColours() {
        // The title takes the player's accent colour, and the control bar takes the primary
        // colour.
        assertEquals(screen.getResources().getColor(R.color.playerAccent), ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        android.graphics.drawable.ColorDrawable background = (android.graphics.drawable.ColorDrawable) screen.findViewById(R.id.music_controls).getBackground();
        assertEquals(screen.getResources().getColor(R.color.colorPrimary), background.getColor());
    }
}
