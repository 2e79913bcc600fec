/*
 * Repeats a task every 500 ms on the main looper by reposting itself until stopped. start()
 * schedules the first tick one interval later. stop() clears the flag and removes any pending
 * post, so once both run on the main thread no further tick runs.
 */
package net.fentedor.mlheroringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable runnable) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                // The flag check keeps a tick that was already posted from running or rescheduling
                // itself after stop.
                if (BlinkTimer.this.running) {
                    runnable.run();
                    BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    public void start() {
        // Starting twice would otherwise post a second chain of ticks; the guard keeps it to one.
        if (!this.running) {
            this.running = true;
            this.handler.postDelayed(this.tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }
}
