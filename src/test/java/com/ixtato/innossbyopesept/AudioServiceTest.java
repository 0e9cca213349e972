package com.ixtato.innossbyopesept;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven by the screens' intents, playing the Audio587199 section's tracks (the tone
 * asset, a remote file, a live stream) through the shadow player: the broadcasts it sends, where it
 * goes at a track's end, failing sources, a cached track and the cache's autoplay.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.ixtato.innossbyopesept.extra.";
    private static final String CHIME = "http://localhost:18917/tracks/chime.ogg";
    private static final String LIVE = "http://localhost:18917/live";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String text = intent.getStringExtra(EXTRA + "STATE");
            if (text == null)
                text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            if (text == null)
                text = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            if (intent.hasExtra(EXTRA + "SEEK_POSITION"))
                text = "" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
            received.add(action + (text != null ? " " + text : ""));
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.resetStaticState();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.ixtato.innossbyopesept.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(section("Audio587199"));
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.register("audio_cache.dat", null);
        ShadowMediaPlayer.resetStaticState();
    }

    private Playlist section(String id) {
        return new Playlist.PlaylistBuilder(id, "Audio587199/playlist").fromResources(app, R.array.Audio587199_track_files,
                R.array.Audio587199_track_titles, R.array.Audio587199_track_descriptions, R.array.Audio587199_track_types).build();
    }

    // Every source prepares in 10 ms and plays for a second.
    private static void allPlayable() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 10));
    }

    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
    }

    private List<String> after(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        List<String> got = new ArrayList<>(received);
        received.clear();
        return got;
    }

    private static List<String> starts(String nowPlaying) {
        return asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + nowPlaying, "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
    }

    @Test
    public void playsAnAssetTrackAndFollowsTheControls() {
        allPlayable();
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).service.get());
        send(service.getPlayAction(), 0);
        assertEquals(-1, service.getDuration());
        assertEquals(starts("Tone"), after(10));
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());

        service.seekTo(400);
        assertEquals(asList("POSITION_CHANGED 400"), after(100));
        assertEquals(500, service.getCurrentPosition());
        send(service.getPauseAction(), -1);
        assertEquals(asList("STATE_CHANGED Paused"), after(100));
        // Play on the paused track goes on where it was.
        send(service.getPlayAction(), 0);
        assertEquals(asList("STATE_CHANGED Playing"), after(0));
        assertEquals(500, service.getCurrentPosition());

        send(service.getNextAction(), -1);
        assertEquals(starts("Chime"), after(10));
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals(starts("Tone"), after(10));
        assertSame(service.getPlaylist().getItem(0), service.getCurrentItem());

        send(service.getStopAction(), -1);
        assertEquals(asList("STATE_CHANGED Stopped"), after(0));
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playerState);
    }

    @Test
    public void aTrackEndGoesOnPerTheRepeatMode() {
        allPlayable();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        after(10);
        assertEquals(starts("Live radio"), after(1010));

        // The last track wraps around to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(starts("Tone"), after(1010));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertEquals(starts("Chime"), after(1010));
        send(service.getPlayAction(), 2);
        after(10);
        assertEquals(asList("STATE_CHANGED Stopped"), after(1010));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void sourcesThatFailGiveAnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(CHIME), new IOException("gone"));
        MediaInfo cutOff = new MediaInfo(1000, 10);
        cutOff.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), cutOff);

        send(service.getPlayAction(), 1);
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chime", "STATE_CHANGED Stopped",
                "ERROR Unable to play Chime"), after(10));
        send(service.getPlayAction(), 2);
        assertEquals(starts("Live radio"), after(10));
        assertEquals(asList("STATE_CHANGED Stopped", "ERROR Unable to play Live radio"), after(300));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFile() throws IOException {
        File file = new File(app.getCacheDir(), "chime.ogg");
        new FileOutputStream(file).close();
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(CHIME, file.getPath());
        cache.setDownloaded(CHIME, true);
        AudioCacheService.register("audio_cache.dat", cache);
        // Only the file is playable, not the track's address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(1000, 10));

        send(service.getPlayAction(), 1);
        assertEquals(starts("Chime"), after(10));
        assertFalse(service.isStreaming());
    }

    @Test
    public void theCacheAutoplayPlaysOnceItsPlaylistIsLoaded() throws IOException {
        allPlayable();
        service.setPlaylist(section("another"));
        Intent load = Audio587199_PlaylistManager.createLoadIntent(app, "Audio587199_playlist.json");
        Intent play = new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYER_TYPE", 0).putExtra(EXTRA + "PLAYLIST_ID", "Audio587199")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio587199_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Chime")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

        // No saved playlist: the load fails and the track is not played.
        service.onStartCommand(play, 0, 1);
        loadWithManager(load);
        assertEquals(asList("ERROR Unable to play Chime"), after(10));
        assertEquals("another", service.getPlaylist().id);

        new Playlist.PlaylistLoader(section("Audio587199")).write(app, "Audio587199_playlist.json");
        service.onStartCommand(play, 0, 2);
        loadWithManager(load);
        assertEquals(starts("Chime"), after(10));
        assertEquals("Audio587199", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    // Runs the load intent the service fired through the manager.
    private void loadWithManager(Intent load) {
        Intent fired = shadowOf(app).getNextStartedService();
        assertTrue(fired.filterEquals(load));
        Robolectric.buildIntentService(Audio587199_PlaylistManager.class, fired).create().handleIntent();
    }
}
