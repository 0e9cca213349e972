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

/**
 * The host's part of a run, as a phone does it: it creates the services the screens bind and
 * registers their binders, and hands each service the app starts to that service.
 */
final class Host {
    static final String BIND_PLAYER = "com.ixtato.innossbyopesept.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
