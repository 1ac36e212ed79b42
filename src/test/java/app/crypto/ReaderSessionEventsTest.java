/*
 * Tests that a reader session from ReaderSessionFactory answers commands through MobileKeysImpl
 * over the fake card and posts its connection events to the EventBus. The session posts one event
 * on opening, an info event when a command is answered with a wrong-length status, and one event
 * on close. These reach the registered listener only after the main looper is idled.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderSessionEventsTest {

    @Test
    public void readerSessionAnswersThroughTheKeysAndPostsItsEvents() {
        EventBus bus = EventBus.getInstance(RuntimeEnvironment.getApplication());
        List<NetworkConnectionEvent> events = new ArrayList<>();
        bus.register(event -> events.add((NetworkConnectionEvent) event), NetworkConnectionEvent.class);
        MobileKeysImpl keys = new MobileKeysImpl(new SeosSessionProvider(new MobileKeyReadingTest.CardConnection()), null,
                new TokenGate(new MonotonicClock()));

        ReaderSession session = ReaderSessionFactory.create(keys, new ConnectionEvents("reader-1", bus));
        // The returned bytes are parsed back into ApduResult to read their status.
        byte[] fci = session.process(ApduCommand.parse(Hex.decode("00A404000AA000000440000101000100"))).toBytes();
        assertEquals(StatusWord.NO_ERROR, new com.assaabloy.seos.access.apdu.ApduResult(fci).status());
        // This second command is answered with WRONG_LENGTH, which also posts an INFO_WRONG_LENGTH
        // event.
        assertEquals(StatusWord.WRONG_LENGTH, session.process(ApduCommand.parse(Hex.decode("0087000102FFFF"))).status());
        session.close();
        // Delivers the three posted events to the listener in posting order.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, events.size());
        assertEquals(ReaderConnectionEventType.OPENED, events.get(0).getEventType());
        assertEquals(ReaderConnectionInfoType.INFO_WRONG_LENGTH, events.get(1).getInfo());
        assertEquals(ReaderConnectionEventType.CLOSED, events.get(2).getEventType());
    }
}
