/*
 * Robolectric test of a buffer that holds session info back until its timing arrives or its delay
 * passes, while passing other events straight through.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelayedEventBufferTest {

    /**
     * Only the counter varies, and the assertEquals calls below rely on SessionInfo comparing by
     * value.
     */
    private static SessionInfo session(long counter) {
        return new SessionInfo(SecurityLevel.AUTHENTICATED, 1, 2L, "0", 3L, counter, 4L, "BLE");
    }

    private static List<CommandType> list(Iterable<CommandType> events) {
        List<CommandType> out = new ArrayList<>();
        events.forEach(out::add);
        return out;
    }

    @Test
    public void sessionWaitsForItsTimingOrForTheDelay() {
        DelayedEventBuffer buffer = new DelayedEventBuffer(5000);
        IntResult other = new IntResult(7);
        // The session is held back, so only the other event comes out.
        assertEquals(List.of(other), list(buffer.transform(List.of(session(1), other))));

        // The held session comes back once, with start 10 and end 20 taken from the PairTiming.
        List<CommandType> merged = list(buffer.transform(Collections.singletonList(new PairTiming(10, 20))));
        assertEquals(1, merged.size());
        assertEquals(10, ((SessionInfo) merged.get(0)).getStartTime());
        assertEquals(20, ((SessionInfo) merged.get(0)).getEndTime());

        assertFalse(buffer.transform(Collections.singletonList(session(2))).iterator().hasNext());
        // Idling 6 seconds passes the 5000 ms delay, so the next transform, even with no input,
        // releases the held session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of(session(2)), list(buffer.transform(Collections.emptyList())));
    }
}
