/*
 * Robolectric test that the bus delivers posted events on the main looper, only to receivers
 * registered for their class, and stops after unregister.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.assaabloy.mobilekeys.api.EventReceiver;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void postedEventsReachReceiversOfTheirClassOnTheMainLooper() {
        EventBus bus = EventBus.getInstance(RuntimeEnvironment.getApplication());
        List<Object> received = new ArrayList<>();
        EventReceiver receiver = received::add;
        bus.register(receiver, String.class);

        bus.post("opened");
        bus.post(42);
        // Nothing arrives before the main looper is idled, and the Integer 42 never reaches a
        // String receiver.
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("opened"), received);

        bus.unregister(receiver, String.class);
        bus.post("closed");
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays 1 because "closed" was posted after unregister.
        assertEquals(1, received.size());
    }
}
