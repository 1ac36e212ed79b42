/*
 * Robolectric test of executeAsync's success and error callbacks, run on a direct executor.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

    @Test
    public void aBlockAnsweringNullSucceedsAndAFailingBlockReachesOnError() {
        List<String> heard = new ArrayList<>();
        IllegalStateException failure = new IllegalStateException("no answer");
        // Runnable::run runs the block on the calling thread; a block answering null must still
        // reach the success callback, recorded as "success null".
        AsyncTasksKt.executeAsync(Runnable::run, () -> null,
                error -> { heard.add("error"); return Unit.INSTANCE; },
                result -> { heard.add("success " + result); return Unit.INSTANCE; });
        AsyncTasksKt.executeAsync(Runnable::run, () -> { throw failure; },
                error -> { heard.add("error " + error.getMessage()); return Unit.INSTANCE; },
                result -> { heard.add("success"); return Unit.INSTANCE; });
        // Checking only after the main looper is idled lets callbacks posted there run first; the
        // expected list also fixes their order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success null", "error no answer"), heard);
    }
}
