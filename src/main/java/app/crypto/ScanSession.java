/*
 * Wraps an Android Handler as a TaskQueue, with a static registry that lazily starts one
 * HandlerThread per queue name and reuses it on later lookups. Normal and delayed posts are tagged
 * with one shared token, so cancelAll can drop them in a single call, while front-of-queue posts
 * carry no tag.
 */
package app.crypto;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import java.util.HashMap;
import java.util.Map;

/**
 * A task queue on a looper: the controllers of the Bluetooth roles run their work on one.
 */
public class ScanSession implements TaskQueue {

    /**
     * Accessed only inside the synchronized getQueue; this class never quits the threads it
     * starts.
     */
    private static final Map<String, ScanSession> QUEUES = new HashMap<>();
    private static final Object TOKEN = new Object();

    private final Handler handler;

    public ScanSession(Looper looper) {
        this.handler = new Handler(looper);
    }

    /**
     * @return the queue of that name, on its own thread, started on first use
     */
    public static synchronized ScanSession getQueue(String name) {
        // The same name gives back the same queue, so two calls with one name start only one
        // thread.
        ScanSession queue = QUEUES.get(name);
        if (queue == null) {
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            queue = new ScanSession(thread.getLooper());
            QUEUES.put(name, queue);
        }
        return queue;
    }

    @Override
    public boolean post(Runnable r) {
        // Posting at the current uptime runs like a plain post but attaches TOKEN for cancelAll.
        return handler.postAtTime(r, TOKEN, SystemClock.uptimeMillis());
    }

    @Override
    public boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postAtTime(r, TOKEN, SystemClock.uptimeMillis() + delayMillis);
    }

    @Override
    public boolean postAtFront(Runnable r) {
        return handler.postAtFrontOfQueue(r);
    }

    @Override
    public boolean postAtFrontDelayed(Runnable r, long delayMillis) {
        return postDelayed(r, delayMillis);
    }

    @Override
    public boolean removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
        // Returns true whether or not r was queued.
        return true;
    }

    @Override
    public boolean hasCallbacks(Runnable r) {
        return handler.hasCallbacks(r);
    }

    @Override
    public boolean cancelAll(Runnable token) {
        // Removes every callback posted through post or postDelayed; callbacks from postAtFront
        // carry no tag and stay queued.
        handler.removeCallbacksAndMessages(TOKEN);
        return true;
    }

    @Override
    public boolean isIdle() {
        return !handler.hasMessagesOrCallbacks();
    }

    @Override
    public boolean cancel(Runnable r) {
        return removeCallbacks(r);
    }

    @Override
    public boolean isRunning() {
        // True while the looper's thread is alive, meaning the HandlerThread has not exited.
        return handler.getLooper().getThread().isAlive();
    }

    @Override
    public boolean hasPending() {
        return handler.hasMessagesOrCallbacks();
    }
}
