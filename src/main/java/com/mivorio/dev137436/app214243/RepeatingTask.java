/*
 * Runs an action repeatedly, every intervalMs (500 by default), on the handler of the thread that
 * built the task. start posts the first tick after one interval, and each tick runs the action and
 * then reposts itself. stop removes any pending tick.
 */
package com.mivorio.dev137436.app214243;

import android.os.Handler;

public final class RepeatingTask {
    private boolean running;
    Runnable action;
    Handler handler;
    int intervalMs = 500;
    Runnable tick;

    public RepeatingTask(final Runnable action) {
        this.tick = new Runnable() {
            @Override
            public final void run() {
                // A null action ends the loop, because no next tick is posted.
                if (RepeatingTask.this.action != null) {
                    RepeatingTask.this.action.run();
                    RepeatingTask.this.handler.postDelayed(RepeatingTask.this.tick, RepeatingTask.this.intervalMs);
                }
            }
        };
        this.action = action;
        this.handler = new Handler();
    }

    public final void start() {
        // The running guard stops a second start from posting a parallel tick, which would run the
        // action twice per interval.
        if (!this.running) {
            this.handler.postDelayed(this.tick, this.intervalMs);
            this.running = true;
        }
    }

    public final void stop() {
        this.handler.removeCallbacks(this.tick);
        this.running = false;
    }
}
