/*
 * Runs a task repeatedly on the main looper. start posts a tick at once. Each tick runs the task
 * and then posts itself again 500 ms later, so the task keeps repeating until stop removes the
 * pending tick.
 */
package com.bradador.farruko;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread at once and then every half second, until stopped. */
public class BlinkHelper {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHelper(final Runnable r) {
        // The tick posts itself again only after the task returns. A task that throws therefore
        // ends the repetition, and the 500 ms count from the end of one run to the start of the
        // next.
        tick = new Runnable() {
            @Override
            public void run() {
                r.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing any pending tick first means that calling start twice does not run two chains
        // at double the rate.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
