/*
 * Repeats a caller's Runnable on the main looper. start posts a loop that runs the tick and then
 * posts itself again, and stop removes that one pending post.
 */
package com.mivorio.dev847049.app961748;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop posts itself again only after the tick has run, so there is never more than
            // one pending callback for stop to remove.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts, or restarts, the ticks; the first comes one interval from now. */
    void start() {
        // Removing the pending post first means a second start restarts the timer instead of
        // running two loops.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
