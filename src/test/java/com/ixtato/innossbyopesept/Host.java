/*
 * Stands in for the device in tests that run whole screens. It creates AudioService and
 * AudioCacheService once, has Robolectric bind both to those instances, and runs every queued
 * service start against the right target until the app is quiet. A test builds a Host before its
 * screens, calls runStartedServices after each step, and calls close after its screens are
 * destroyed. Starts for the two bound services go to the shared instances, other IntentServices
 * run to completion on the test thread, and any other service is built fresh for each start.
 */
package com.ixtato.innossbyopesept;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a run, as a phone does it: it creates the services the screens bind and
 * registers their binders, and hands each service the app starts to that service.
 */
final class Host {
    /**
     * The action of one of the intents the screens bind the player with; starts that carry it are
     * skipped.
     */
    static final String BIND_PLAYER = "com.ixtato.innossbyopesept.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both services are created with the Host, so their binders exist before any screen binds.
     */
    private final ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
    private final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
    final AudioService audio = audioController.get();
    final AudioCacheService cache = cacheController.get();
    /**
     * The AsyncTasks' background work, where a test holds it with
     * ShadowPausedAsyncTask.overrideExecutor(host.background::add).
     */
    final List<Runnable> background = new ArrayList<>();
    /**
     * Every service start the host has run, in order.
     */
    final List<Intent> started = new ArrayList<>();

    Host() {
        // The screens bind the player with several intents and the cache with this one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // Any bind to the AudioService component gets the player's binder whatever the intent,
        // while the cache's binder answers only this exact intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Runs the main thread, the held background work and every service start the app asks for,
     * and what those ask for in turn, until all is done.
     */
    void runStartedServices() {
        // Loops until a whole pass runs neither background work nor a start, since each can queue
        // more of the other.
        for (boolean busy = true; busy; ) {
            idle();
            busy = false;
            for (; !background.isEmpty(); busy = true)
                background.remove(0).run();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
                start(intent);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void start(Intent intent) {
        // Robolectric lists a bind among the starts; a phone doesn't start a service it binds.
        if (BIND_PLAYER.equals(intent.getAction()) || intent.filterEquals(new Intent(app, AudioCacheService.class)))
            return;
        // The count of starts run so far doubles as the startId.
        started.add(intent);
        Class service;
        try {
            service = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The two shared services take the start themselves, so their state carries over from one
        // start to the next.
        if (service == AudioService.class)
            audio.onStartCommand(intent, 0, started.size());
        else if (service == AudioCacheService.class)
            cache.onStartCommand(intent, 0, started.size());
        else if (IntentService.class.isAssignableFrom(service))
            Robolectric.buildIntentService(service, intent).create().handleIntent();
        else
            Robolectric.buildService((Class<? extends Service>) service, intent).create().startCommand(0, started.size());
    }

    /**
     * Ends the services, so that nothing of this run (the running player, its receivers) reaches
     * the next; the test ends its screens first.
     */
    void close() {
        // Destroys the player, then the cache, then drains the looper so that what their
        // destruction posts runs now.
        audioController.destroy();
        cacheController.destroy();
        idle();
    }

    /** Gives an asset's file a tag, as the phone's media retriever would read it from the file. */
    void tagAsset(String path, int key, String value) throws IOException {
        // The screen opens a descriptor of its own: the asset is known by its place in the apk.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        // The tag is keyed by the same descriptor, offset and length that the screen's retriever
        // is given for this asset.
        try (AssetFileDescriptor asset = app.getAssets().openFd(path)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), key, value);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
