/*
 * Declares operations to post runnables immediately, delayed or at the front, to remove or cancel
 * them, and to query queue state.
 */
package app.crypto;

/**
 * Queueing abstraction for posting and managing runnables.
 */
public interface TaskQueue {
	boolean post(Runnable r);
	boolean postDelayed(Runnable r, long delayMillis);
	boolean postAtFront(Runnable r);
	boolean postAtFrontDelayed(Runnable r, long delayMillis);
	boolean removeCallbacks(Runnable r);
	boolean hasCallbacks(Runnable r);

	boolean cancelAll(Runnable token);
	boolean isIdle();

	boolean cancel(Runnable r);
	boolean isRunning();
	boolean hasPending();
}
