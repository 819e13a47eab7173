/*
 * Calls the given Runnable every 500 ms through a Handler bound to the creating thread's Looper.
 * The loop Runnable reposts itself while the running flag is set; start sets the flag and
 * schedules the first pass, and stop clears it.
 */
package com.dranolix.songs.amardig;

import android.os.Handler;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler();
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                // Reposting after the tick means each tick schedules the next, so the first tick
                // comes 500 ms after start, not at once.
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start while running is ignored, so only one loop is ever pending on the
        // handler.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        // Clearing the flag matters as well as removing the callback: if tick itself calls stop,
        // the loop still reposts once, and the cleared flag makes that pass do nothing.
        running = false;
        handler.removeCallbacks(loop);
    }
}
