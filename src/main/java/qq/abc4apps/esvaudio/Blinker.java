/*
 * Repeats a task every 500 ms through a Handler callback that re-posts itself after each run;
 * start() schedules the first run one tick later and does nothing while running, and stop() clears
 * the flag and drops the pending tick.
 */
package qq.abc4apps.esvaudio;

import android.os.Handler;

/**
 * Runs a task on every tick, on the thread that created it, from start() until stop().
 */
public class Blinker {
    private static final long TICK_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, TICK_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
