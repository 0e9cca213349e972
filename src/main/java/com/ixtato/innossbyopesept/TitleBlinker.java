/*
 * Keeps one self-reposting beat chain on the main looper. start queues the first beat one interval
 * out, each beat runs the action and queues the next, and stop clears the flag and drops the
 * queued beat.
 */
package com.ixtato.innossbyopesept;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread at a steady beat from start() until stop().
 */
public class TitleBlinker {
    private static final long BEAT_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            // The flag ends the chain even if a beat is already running when stop() is called.
            if (running) {
                action.run();
                handler.postDelayed(this, BEAT_MILLIS);
            }
        }
    };

    public TitleBlinker(Runnable action) {
        this.action = action;
    }

    public void start() {
        // Guarding on running keeps a second start() from queuing a second chain at double the
        // rate.
        if (!running) {
            running = true;
            handler.postDelayed(beat, BEAT_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(beat);
    }
}
