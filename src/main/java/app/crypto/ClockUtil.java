/*
 * Converts the monotonic nanosecond clock to whole milliseconds, truncating any remainder.
 */
package app.crypto;

public final class ClockUtil {
    
    public static final long millis() {
        return System.nanoTime() / (1000 * 1000);
    }
}
