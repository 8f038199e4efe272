package dev.bravevex.sixninemusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis while running is set. The owner posts
 * task to handler to start and removes it to stop.
 */
public class BlinkController {

    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int intervalMillis = 500;
    public final Runnable task;

    public BlinkController(final Runnable blinkTask) {
        task = new Runnable() {
            @Override
            public void run() {
                blinkTask.run();
                if (running) {
                    // The task re-posts itself only while running is set, so clearing running ends
                    // the chain after the current run even if task is never removed.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
