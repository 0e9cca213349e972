/*
 * Runs each screen's PlaylistManager jobs by calling onHandleIntent directly. Each job is reduced
 * to one string: the broadcast actions the receiver collected, then " | ", then the STATUS value
 * left in that section's preferences. The section field must be set before manager(), intent() or
 * job() runs, because prefix() builds the action names, the broadcast filter and the preferences
 * name from it. Each test builds a running AudioService holding a seed playlist, then checks
 * whether the manager's static current-playlist slot is handed to it. tearDown clears those static
 * slots, which outlive the test instance.
 */
package com.ixtato.innossbyopesept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The managers' jobs as the screens start them: each job's broadcasts (with their STATUS extra)
 * and the status it leaves in the preferences, and the playlists handed to the running AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this fixed prefix plus a name and carry no section, so every manager reads
     * the same keys; only actions and preferences differ per section.
     */
    private static final String EXTRA = "com.ixtato.innossbyopesept.PlaylistManager.extra.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The 10 is the length of "broadcast.", so only the action's last name is kept. For
            // example, "<prefix>broadcast.ERROR" with STATUS ERROR_LOADING is recorded as "ERROR
            // ERROR_LOADING".
            received.add(action.substring(action.indexOf("broadcast.") + 10) + (status != null ? " " + status : ""));
        }
    };
    /**
     * Read by prefix(); it stays null until a test assigns it.
     */
    private String section;

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Audio587196_PlaylistManager.setCurrentPlaylist(null);
        Audio587199_PlaylistManager.setCurrentPlaylist(null);
        Audio587200_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void audio587199ManagerJobs() throws Exception {
        // 3 is the track count this section's arrays expand to.
        managerJobs(Audio587199_PlaylistManager.class, "Audio587199", Audio587199_PlaylistManager::getCurrentPlaylist,
                Audio587199_PlaylistManager::setCurrentPlaylist, 3);
    }

    @Test
    public void audio587200ManagerJobsExpandTheRemotePlaylist() throws Exception {
        // The section's track arrays name the fixed PORT, so this server cannot take a free port;
        // the served list is the remote playlist the expansion reads.
        try (TestHttpServer server = new TestHttpServer(TestHttpServer.PORT)) {
            server.serve("/lists/more.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:61,Song A\nsongs/a.ogg\n#EXTINF:-1,Radio\n/radio\n");
            managerJobs(Audio587200_PlaylistManager.class, "Audio587200", Audio587200_PlaylistManager::getCurrentPlaylist,
                    Audio587200_PlaylistManager::setCurrentPlaylist, 5);
        }
    }

    @Test
    public void audio587196ManagerExpandsSavesAndLoads() throws Exception {
        section = "Audio587196";
        ServiceController<AudioService> running = Robolectric.buildService(AudioService.class).create();
        Playlist seed = seed("Audio587199").build();
        running.get().setPlaylist(seed);
        Audio587196_PlaylistManager.setCurrentPlaylist(seed);
        // A manager of one section expanding another section's arrays: the running service holds
        // the same seed, so it takes the result, and its folder follows the arrays rather than the
        // manager.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED | SAVED", job(manager(Audio587196_PlaylistManager.class), expand("Audio587199", "a.json")));
        assertSame(Audio587196_PlaylistManager.getCurrentPlaylist(), running.get().getPlaylist());
        assertEquals("PLAYLIST_LOADED | FRESH", job(manager(Audio587196_PlaylistManager.class), "LOAD", "a.json"));
        assertEquals("Audio587199", Audio587196_PlaylistManager.getCurrentPlaylist().folder);
        running.destroy();
    }

    /**
     * The steps depend on each other through the saved file: the first loads run before any file
     * exists, EXPAND writes it, and later loads, saves and overwrites act on that same file.
     * Moving a step changes what the next one finds.
     */
    private void managerJobs(Class<? extends IntentService> type, String section, Supplier<Playlist> slot,
                             Consumer<Playlist> setSlot, int expandedSize) throws Exception {
        this.section = section;
        ServiceController<AudioService> running = Robolectric.buildService(AudioService.class).create();
        AudioService service = running.get();
        Playlist seed = seed(section).build();
        service.setPlaylist(seed);
        // A per-section file name keeps the sections' saved playlists apart in the app's private
        // files.
        String file = section + "_playlist.json";

        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND | NOT_FOUND", job(manager(type), "LOAD", file));
        // An empty file name sends ERROR rather than PLAYLIST_NOT_LOADED; the file-not-found case
        // above takes the other path.
        assertEquals("ERROR ERROR_LOADING | ERROR_LOADING", job(manager(type), "LOAD", ""));

        // EXPAND fills the seed from the arrays and saves it; the service takes the result.
        setSlot.accept(seed);
        // One job sends two broadcasts in this order, while the preference keeps only the last
        // status.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED | SAVED", job(manager(type), expand(section, file)));
        Playlist expanded = slot.get();
        assertEquals(expandedSize, expanded.size());
        assertEquals(section, expanded.folder);
        // The service is handed the slot's own object, not a copy.
        assertSame(expanded, service.getPlaylist());

        assertEquals("PLAYLIST_LOADED | FRESH", job(manager(type), "LOAD", file));
        Playlist loaded = slot.get();
        // LOAD builds a new Playlist equal in order and identity to the saved one; the service
        // takes it as it took the expanded one, which it matches.
        assertNotSame(expanded, loaded);
        assertEquals(section, loaded.folder);
        assertTrue(loaded.hasSameOrder(expanded) && loaded.isSamePlaylist(expanded));
        assertSame(loaded, service.getPlaylist());

        // Waiting 2 ms makes the file older than the 1 ms MAX_AGE below; without it, the save and
        // the load can fall in the same millisecond and the file would count as fresh.
        Thread.sleep(2);
        assertEquals("PLAYLIST_NOT_LOADED STALE | STALE", job(manager(type), intent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // SAVE writes whatever the slot holds, here the playlist from the last successful load.
        assertEquals("PLAYLIST_SAVED | SAVED", job(manager(type), "SAVE", file));
        assertEquals("PLAYLIST_LOADED | FRESH", job(manager(type), "LOAD", file));

        // A playlist of another screen is not the service's to take.
        Playlist other = seed("Audio587196").build();
        service.setPlaylist(other);
        // The load still succeeds and fills the slot; only the hand-over to the service is
        // skipped.
        assertEquals("PLAYLIST_LOADED | FRESH", job(manager(type), "LOAD", file));
        assertSame(other, service.getPlaylist());

        // Content that is no saved playlist fails the loader.
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            // A truncated JSON object, so parsing fails after the file is found.
            out.write("{\"saved\": 1".getBytes());
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING | ERROR_LOADING", job(manager(type), "LOAD", file));

        // With an empty slot there is nothing to write, which ends in ERROR with ERROR_SAVING.
        setSlot.accept(null);
        assertEquals("ERROR ERROR_SAVING | ERROR_SAVING", job(manager(type), "SAVE", file));

        // CANCEL acts at once in onStartCommand; what the instance handles next ends cancelled.
        setSlot.accept(loaded);
        IntentService manager = manager(type);
        // The same instance runs the next job because the cancellation is held on it; a fresh
        // manager() would load normally. Start id 1 and flags 0 are arbitrary.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        // The file does not exist, yet the job ends CANCELLED_LOADING rather than NOT_FOUND, and
        // the slot keeps its playlist.
        assertEquals("ERROR CANCELLED_LOADING | CANCELLED_LOADING", job(manager, "LOAD", section + "_other.json"));
        assertSame(loaded, slot.get());
        running.destroy();
    }

    /** EXPAND from the section's arrays, saving the result to the file. */
    private Intent expand(String arrays, String file) {
        // Resource ids are looked up by the arrays section's name, so the arrays, the file and the
        // manager's section can all differ.
        return intent("EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", array(arrays + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(arrays + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(arrays + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(arrays + "_track_types"));
    }

    private Playlist.PlaylistBuilder seed(String section) {
        // As the screens' expandPlaylist builds it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The guid is the section's folder plus the section name minus its first five characters;
        // "Audio587199" gives "Audio587199/playlist_1026074_612866_587199".
        builder.guid = section + "/playlist_1026074_612866_" + section.substring(5);
        builder.id = "com.ixtato.innossbyopesept." + section;
        return builder;
    }

    private IntentService manager(Class<? extends IntentService> type) {
        // The filter's actions depend on the current section, so the receiver is re-registered on
        // every call; unregistering first keeps it registered only once.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + name);
        // An intent that carries categories matches only a filter listing all of them, so adding
        // DEFAULT lets broadcasts that carry it arrive; broadcasts without categories match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is only created, never started; jobs run through job().
        return Robolectric.buildIntentService(type).create().get();
    }

    private String job(IntentService manager, String action, String file) throws Exception {
        return job(manager, intent(action, file));
    }

    /**
     * Runs the job, then gives the broadcasts it sent and the status it left.
     */
    private String job(IntentService manager, Intent intent) throws Exception {
        received.clear();
        // getDeclaredMethod looks only at the concrete class, so each manager must declare
        // onHandleIntent itself. The method is protected, hence setAccessible, and it runs
        // synchronously on the test thread.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Local broadcasts are delivered through the main looper, so idling it is what fills
        // received before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The preferences name is the prefix without its trailing dot, for example
        // "com.ixtato.innossbyopesept.Audio587199.PlaylistManager"; a missing STATUS prints as
        // "null".
        String status = app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).getString("STATUS", null);
        return String.join(" ", received) + " | " + status;
    }

    private Intent intent(String action, String file) {
        Intent intent = new Intent(prefix() + "action." + action);
        // CANCEL passes null and gets no FILENAME extra, while an empty name is still sent as an
        // extra.
        if (file != null)
            intent.putExtra(EXTRA + "FILENAME", file);
        return intent;
    }

    private String prefix() {
        return "com.ixtato.innossbyopesept." + section + ".PlaylistManager.";
    }

    private int array(String name) {
        int id = app.getResources().getIdentifier(name, "array", app.getPackageName());
        // getIdentifier returns 0 for an unknown name; failing here stops a 0 id from reaching the
        // manager as if it were a resource.
        assertTrue(id != 0);
        return id;
    }
}
