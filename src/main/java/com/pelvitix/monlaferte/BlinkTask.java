/*
 * Repeats a callback on the main thread's Looper by having one Runnable post itself again after
 * each run, so start() and stop() only add or remove that one posted Runnable.
 */
package com.pelvitix.monlaferte;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second, from start() until stop(). A second
 * start() does not add a second round.
 */
public class BlinkTask {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after tick.run() measures each period from the end of the last tick, so a
            // slow tick delays all later ones.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTask(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Dropping any posted loop before posting keeps a repeated start() to one round; the first
        // tick comes a full period after start().
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
