package app.crypto;

/**
 * Tells its listener on the queue every interval while it runs.
 * @param <T> the kind of entries it cleans up
 */
public class CleanupTimer<T> {

    private final TaskQueue taskQueue;
    private final EventListener<?> listener;
    private final long intervalMs;
    /**
     * Reschedules itself after each call, so it repeats until stop(); the listener always gets
     * null.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            listener.onEvent(null);
            taskQueue.postDelayed(this, intervalMs);
        }
    };

    public CleanupTimer(TaskQueue taskQueue, EventListener<?> listener, long intervalMs) {
        this.taskQueue = taskQueue;
        this.listener = listener;
        this.intervalMs = intervalMs;
    }

    public void start() {
        // The first tick comes one interval after start, not at once; calling start twice posts
        // two chains.
        taskQueue.postDelayed(tick, intervalMs);
    }

    public void stop() {
        taskQueue.removeCallbacks(tick);
    }

    /**
     * Starts the interval afresh.
     */
    public void resetTimer() {
        // Stops first so that no second chain runs beside the new one.
        stop();
        start();
    }
}
