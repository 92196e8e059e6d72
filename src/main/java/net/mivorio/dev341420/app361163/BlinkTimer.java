/*
 * Repeats a tick on the main thread every 500 ms until stopped. The running flag makes start
 * idempotent, and stop clears both the flag and any pending post.
 */
package net.mivorio.dev341420.app361163;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop() (the paused-time blink).
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The tick runs first and the next one is posted after it, so the first tick comes at
            // once and the rest come about 500 ms apart.
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing when already started. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending loop means no further tick runs after stop returns on the main
        // thread.
        handler.removeCallbacks(loop);
    }
}
