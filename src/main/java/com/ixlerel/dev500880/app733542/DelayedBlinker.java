/*
 * Repeats a task on the main thread's Handler: start clears any pending run and schedules the
 * first one half a second later, and each run then reschedules itself until stop removes it.
 */
package com.ixlerel.dev500880.app733542;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again, every half second, from start until stop.
 */
public class DelayedBlinker {
    static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posting after the task runs measures each gap from the end of a run; an exception
            // thrown by the task ends the loop.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public DelayedBlinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
