package com.milevia.songs.amardig;

import android.os.Handler;

/**
 * Runs a toggle every intervalMillis while running; the owner starts it by posting task.
 */
final class BlinkTimer {

    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable toggle) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    toggle.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
