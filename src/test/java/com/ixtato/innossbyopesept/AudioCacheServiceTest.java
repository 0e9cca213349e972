/*
 * Drives AudioCacheService through its start intents under Robolectric and checks the local
 * broadcasts it sends, the files it leaves and its foreground state. Each IntentService it starts
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) is run by hand. A test
 * starts the cache with startCache and sends commands through onStartCommand. It then takes the
 * next queued start with nextStarted or runNext and drains the paused main looper with idle, so
 * posted broadcasts arrive before they are checked. The receiver registered in setUp records every
 * action in order into sent, and sentNames shortens each one to its last part. Real HTTP servers
 * on the loopback supply the bodies, and waitFor polls for work done on real background threads.
 */
package com.ixtato.innossbyopesept;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService driven by intents, with the services it starts run as the host would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action of the broadcast PendingIntent given as the autoplay intent; the first test looks for
     * it among the app's broadcasts to tell that autoplay fired.
     */
    private static final String AUTOPLAY = "com.ixtato.innossbyopesept.test.AUTOPLAY";

    private Application app;
    /**
     * Full actions of the local broadcasts received, in arrival order; tests clear it between
     * steps so that each assertion sees only what that step sent.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Every cache service this test created, kept so that tearDown can destroy each one.
     */
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The registry is static: forget the maps of earlier tests, as a new process would
        AudioCacheService.register("audio_cache.dat", null);
        AudioCacheService.register("Audio587199_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        // Listens to the six cache broadcasts only. An intent matches only if each of its
        // categories is in the filter, so adding DEFAULT lets broadcasts that carry that category
        // through.
        for (String action : Arrays.asList(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_LOADED)) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // LocalBroadcastManager outlives a test: its receivers must go with it
    @After
    public void tearDown() {
        // Destroys every service this test created before the receiver is removed.
        for (ServiceController<AudioCacheService> cache : started) {
            cache.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private AudioCacheService startCache() {
        // create() runs onCreate; the controller is kept for tearDown and the service instance is
        // returned.
        started.add(Robolectric.buildService(AudioCacheService.class).create());
        return started.get(started.size() - 1).get();
    }

    private Intent command(String action, String from_uri) {
        // An explicit intent to AudioCacheService with the track's URL as EXTRA_FROM_URI; callers
        // chain putExtra for further extras.
        return new Intent(action, null, app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
    }

    private Intent nextStarted(Class<?> service) {
        // Robolectric queues each startService call. This takes the oldest one and fails unless it
        // is aimed at the expected class, so the tests also pin the order of starts.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends IntentService> void runNext(Class<T> service) {
        // Builds the IntentService with that intent and runs handleIntent on the test thread, so
        // its work is finished when this returns.
        Robolectric.buildIntentService(service, nextStarted(service)).create().handleIntent();
    }

    private static void idle() {
        // Runs every task already due on the paused main looper, which delivers posted local
        // broadcasts and callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // For work on real background threads (AsyncTask, a running download)
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, and drains the main looper each time
        // so that results posted back from the worker can land. The final assertTrue fails the
        // test if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> sentNames() {
        List<String> names = new ArrayList<>();
        for (String action : sent) {
            // Keeps only the text after the last dot, so an action ending in .DOWNLOADED becomes
            // DOWNLOADED. An action with no dot stays whole, since lastIndexOf gives -1 and
            // substring(0) is the whole string.
            names.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return names;
    }

    @Test
    public void downloadByIntentCachesAndAutoplaysThenDeleteRemovesIt() throws Exception {
        // A known body, so that the cached file can be compared with it byte for byte.
        byte[] body = new byte[100000];
        Arrays.fill(body, (byte) 7);
        // try-with-resources closes the server even when an assertion fails.
        try (TestHttpServer server = new TestHttpServer(0).serve("/tone.ogg", "audio/ogg", body)) {
            String url = server.url("/tone.ogg");
            AudioCacheService cache = startCache();
            // The pending broadcast the cache is expected to send once the file is ready, because
            // EXTRA_AUTOPLAY is true below.
            PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent(AUTOPLAY), 0);
            cache.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
            // The download command puts the service in the foreground under the download
            // notification id before any download has run.
            assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
            // The command queued FileDownloader; running it here fetches the file from the local
            // server on the test thread.
            runNext(FileDownloader.class);
            // Drains the main looper so that the broadcasts posted during the download are
            // delivered before they are checked.
            idle();

            assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), sentNames());
            File file = new File(cache.getFilePath(url));
            // The file must lie under the app's cache directory.
            assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertTrue(cache.isCached(url));
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AUTOPLAY.equals(i.getAction())));
            // Once the download is over, the service has left the foreground.
            assertTrue(shadowOf(cache).isForegroundStopped());

            // Already cached: nothing is downloaded, and no download notification goes up for it
            sent.clear();
            cache.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, url), 0, 2);
            idle();
            assertEquals(Arrays.asList("ALREADY_IN_CACHE"), sentNames());
            // Null means no FileDownloader or other service was started for the second request.
            assertNull(shadowOf(app).getNextStartedService());
            assertTrue(shadowOf(cache).isForegroundStopped());

            sent.clear();
            cache.onStartCommand(command(AudioCacheService.ACTION_DELETE, url), 0, 3);
            // The delete finishes off the main thread, so the test polls until DELETED lands
            // instead of relying on a single idle.
            waitFor(() -> !sent.isEmpty());
            assertEquals(Arrays.asList("DELETED"), sentNames());
            assertFalse(file.exists());
            assertFalse(cache.isCached(url));
        }
    }

    @Test
    public void anHtmlAnswerIsRefusedWithError() throws Exception {
        // The server answers with an HTML content type instead of audio.
        try (TestHttpServer server = new TestHttpServer(0).serve("/login", "text/html; charset=utf-8", "<html></html>")) {
            String url = server.url("/login");
            AudioCacheService cache = startCache();
            cache.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, url), 0, 1);
            runNext(FileDownloader.class);
            idle();

            // Only ERROR is sent, with no DOWNLOADING before it, and no file is kept.
            assertEquals(Arrays.asList("ERROR"), sentNames());
            // The item for the URL stays in the map with state ERROR.
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A server that sends half the file, then waits: the download is running meanwhile
        final int half = 32768;
        // halfSent opens once the first half is flushed, which tells the test that the download is
        // under way; release lets the handler write the rest.
        CountDownLatch halfSent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The JDK's built-in server on the loopback address. Port 0 lets the system pick a free
        // port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/long.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Announces 65536 bytes as the length, so the client keeps waiting for the second half
            // instead of treating the first as the whole body.
            exchange.sendResponseHeaders(200, 2 * half);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[half]);
                out.flush();
                halfSent.countDown();
                // Waits at most 10 seconds, so the handler ends even if release is never counted
                // down.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[half]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the throwing await cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        try {
            // localhost with the port the system chose.
            String url = "http://localhost:" + server.getAddress().getPort() + "/long.ogg";
            AudioCacheService cache = startCache();
            cache.onStartCommand(command(AudioCacheService.ACTION_DOWNLOAD, url), 0, 1);
            Intent download = nextStarted(FileDownloader.class);
            // get() returns the created service without running any intent, so the download can be
            // started on another thread.
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            // On a thread of its own, as on the service's worker
            Thread worker = new Thread(() -> downloader.onHandleIntent(download));
            worker.start();
            // Blocks until the first half is sent, so the cancel below lands in the middle of the
            // download; it fails after 10 seconds otherwise.
            assertTrue(halfSent.await(10, TimeUnit.SECONDS));

            // cancelDownload queues another FileDownloader start. Handing it to the same
            // downloader's onStartCommand is how it reaches the running instance, whose worker is
            // still inside onHandleIntent.
            cache.cancelDownload(url);
            downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
            // The second half is released only after the cancel is delivered, so the body can't
            // end before the downloader has the cancel.
            release.countDown();
            // Waits at most ten seconds for onHandleIntent to return.
            worker.join(10000);
            idle();

            // sent holds full action names, so here it is compared with the constant and not
            // through sentNames.
            assertFalse(sent.contains(AudioCacheService.BROADCAST_DOWNLOADED));
            // The item ends CANCELLED, and the partial file is gone.
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        } finally {
            // Counted down again in finally so the handler thread is freed if an assertion failed
            // first; countDown on a latch already at zero does nothing.
            release.countDown();
            // stop(0) closes the server without waiting for exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void saveCacheThenLoadCacheGivesTheSameEntriesBack() throws Exception {
        String key = "http://localhost/a.ogg";
        AudioCacheService cache = startCache();
        // setCurrentFile queues an AudioCacheLoader. It must be taken off the queue so that the
        // later nextStarted calls find the saver and loader this test expects.
        cache.setCurrentFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);  // nothing saved yet
        idle();
        // The entry for key is set field by field: QUEUED state, the downloaded flag, progress 40,
        // position 1234, and a path whose last part, a.ogg, should come back as the file name.
        cache.setState(key, CacheItem.CacheState.QUEUED);
        cache.setDownloaded(key, true);
        cache.setProgress(key, 40);
        cache.setPlaybackPosition(key, 1234);
        cache.cacheMap.setPath(key, "/cache/audio/a.ogg");
        // A queued track has no file yet.
        cache.setState("http://localhost/b.ogg", CacheItem.CacheState.QUEUED);

        // ACTION_SAVE_CACHE with no extras queues AudioCacheSaver, which is run at once to write
        // the current map.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class), 0, 1);
        runNext(AudioCacheSaver.class);
        idle();
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class), 0, 2);
        Intent load = nextStarted(AudioCacheLoader.class);
        // onHandleIntent is called directly and the looper is not drained yet, which keeps LOADED
        // undelivered while the registry is checked.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);

        // The loader's own map, registered before LOADED is sent
        AudioCacheMap loaded = AudioCacheService.lookup("audio_cache.dat");
        // The loader built a new map instead of filling the service's map.
        assertNotSame(cache.cacheMap, loaded);
        // Keys come back in the order they were put in: a, then b.
        assertEquals(Arrays.asList(key, "http://localhost/b.ogg"), new ArrayList<>(loaded.snapshot().keySet()));
        assertEquals(null, loaded.getPath("http://localhost/b.ogg"));
        CacheItem item = loaded.getItem(key);
        // complete reflects setDownloaded(true) and fileName is the path's last part; state,
        // progress and position come through unchanged.
        assertTrue(item.complete);
        assertEquals("a.ogg", item.fileName);
        assertEquals(CacheItem.CacheState.QUEUED, item.state);
        assertEquals(40, item.progress);
        assertEquals(1234, item.position);
        // Draining now delivers LOADED, and the service has taken up the loaded map as its own.
        idle();
        assertTrue(sent.contains(AudioCacheService.BROADCAST_LOADED));
        assertTrue(cache.cacheMap == loaded);

        // Another cache file loaded on request is answered, and can be asked for again.
        AudioCacheSaver.write(app, "Audio587199_cache.dat", loaded);
        Intent other = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_CACHE_FILENAME, "Audio587199_cache.dat");
        sent.clear();
        // Loading another file sends LOADED but leaves the service on its current map.
        cache.onStartCommand(other, 0, 3);
        runNext(AudioCacheLoader.class);
        idle();
        assertEquals(Arrays.asList("LOADED"), sentNames());
        assertTrue(cache.cacheMap == loaded);
        // A repeated request for the same file queues the loader again; nextStarted fails if it
        // doesn't.
        cache.onStartCommand(other, 0, 4);
        nextStarted(AudioCacheLoader.class);
    }

    @Test
    public void theUpdatersFileIsPreloadedMergedAndDeleted() throws Exception {
        String mine = "http://localhost/a.ogg";
        String theirs = "http://localhost/b.ogg";
        AudioCacheService cache = startCache();
        // The current file is set and its loader run first, so that the later preload merges into
        // a map already in use.
        cache.setCurrentFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        idle();
        // mine exists only in the service's map, so the test can check that it survives the merge.
        cache.setState(mine, CacheItem.CacheState.QUEUED);

        // A download finished for the other screen's cache file: the updater records it there
        Intent update = new Intent("com.ixtato.innossbyopesept.AudioCacheUpdater.action.SET_DOWNLOADED", null, app,
            AudioCacheUpdater.class)
            .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "Audio587199_cache.dat")
            .putExtra(AudioCacheService.EXTRA_KEY, theirs)
            .putExtra(AudioCacheService.EXTRA_PATH, "/cache/audio/b.ogg");
        Robolectric.buildIntentService(AudioCacheUpdater.class, update).create().handleIntent();
        // getFileStreamPath names the file in the app's private files directory, which is where
        // the updater is expected to have written it.
        File other = app.getFileStreamPath("Audio587199_cache.dat");
        assertTrue(other.exists());

        // preload queues AudioCacheLoader for the other file, whose entries are then merged into
        // the current map.
        cache.preload("Audio587199_cache.dat");
        runNext(AudioCacheLoader.class);
        idle();
        assertTrue(sent.contains(AudioCacheService.BROADCAST_LOADED));
        assertTrue(cache.isTracked(mine));
        assertTrue(cache.isCached(theirs));
        // The stored path /cache/audio/b.ogg is expected to resolve to audio/b.ogg under the app's
        // cache directory.
        assertEquals(new File(app.getCacheDir(), "audio/b.ogg").getPath(), cache.getFilePath(theirs));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(theirs).state);
        // The merged file is removed off the main thread, hence the polling.
        waitFor(() -> !other.exists());

        // Merged once: it is not asked for again
        cache.preload("Audio587199_cache.dat");
        // No loader is queued for a file that has already been merged.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
