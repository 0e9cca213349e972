package com.ixtato.innossbyopesept;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of a run, as a phone does it: it creates the services the screens bind and
 * registers their binders, and hands each service the app starts to that service.
 */
final class Host {
    static final String BIND_PLAYER = "com.ixtato.innossbyopesept.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
    private final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
    final AudioService audio = audioController.get();
    final AudioCacheService cache = cacheController.get();

    Host() {
        // The screens bind the player with several intents and the cache with this one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Runs every service start the app has asked for, and those they ask for in turn, then lets
     * the main thread deliver what they broadcast.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void runStartedServices() throws ClassNotFoundException {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Robolectric lists a bind among the starts; a phone doesn't start a service it binds.
            if (BIND_PLAYER.equals(intent.getAction()) || intent.filterEquals(new Intent(app, AudioCacheService.class)))
                continue;
            Class service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class)
                audio.onStartCommand(intent, 0, 1);
            else if (service == AudioCacheService.class)
                cache.onStartCommand(intent, 0, 1);
            else if (IntentService.class.isAssignableFrom(service))
                Robolectric.buildIntentService(service, intent).create().handleIntent();
            else
                Robolectric.buildService((Class<? extends Service>) service, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Ends the screen and the services, so that nothing of this run (the running player, the local
     * broadcast receivers) reaches the next.
     */
    void close(ActivityController<?> screen) {
        screen.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
