/*
 * Tests opening a network reader over a loopback TCP socket. In the first test a thread plays the
 * reader: it accepts one connection, sends a command framed as a two-byte length followed by the
 * bytes, then reads a response framed the same way and stores it. The controller is driven
 * synchronously from the test thread. The connection events it posts through EventBus reach the
 * test only after the Robolectric main looper is idled. The second test takes its keys from the
 * initialized API and uses a reader that hangs up at once, and it expects the open to report
 * false.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ble.ScanningTest;
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent;
import com.assaabloy.mobilekeys.api.network.NetworkReaderController;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkReaderTest {

    @Test
    public void networkReaderSelectsTheKeysOverTcpAndItsSessionEventsArePosted() throws Exception {
        EventBus bus = EventBus.getInstance(RuntimeEnvironment.getApplication());
        List<NetworkConnectionEvent> events = new ArrayList<>();
        // Collects every NetworkConnectionEvent in delivery order for the checks at the end.
        bus.register(event -> events.add((NetworkConnectionEvent) event), NetworkConnectionEvent.class);
        MobileKeysImpl keys = new MobileKeysImpl(new SeosSessionProvider(new MobileKeyReadingTest.CardConnection()), null,
                new TokenGate(new MonotonicClock()));
        AtomicReference<byte[]> answer = new AtomicReference<>();
        // Port 0 lets the system pick a free port, backlog 1 covers the single expected
        // connection, and binding to loopback keeps the socket local to the test.
        try (ServerSocket reader = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread readerSide = new Thread(() -> {
                try (Socket socket = reader.accept()) {
                    byte[] select = Hex.decode("00A404000AA000000440000101000100");
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // writeShort writes the two-byte big-endian length that readUnsignedShort
                    // reads on the way back.
                    out.writeShort(select.length);
                    out.write(select);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] response = new byte[in.readUnsignedShort()];
                    in.readFully(response);
                    answer.set(response);
                } catch (Exception e) {
                    // Any failure on the reader side stores an empty array rather than leaving the
                    // answer null.
                    answer.set(new byte[0]);
                }
            });
            readerSide.start();
            Uri uri = Uri.parse("networkreader://127.0.0.1:" + reader.getLocalPort());
            assertTrue(new NetworkReaderController(RuntimeEnvironment.getApplication(), keys).openNetworkReaderSynchronous(uri));
            // Waits at most five seconds for the reader thread to store the response before the
            // server socket is closed.
            readerSide.join(5000);
        }
        byte[] response = answer.get();
        // Only the last two bytes, the status word, are compared.
        assertEquals("9000", Hex.toHexString(response, response.length - 2, 2));
        // Events are delivered on the main looper, so it must be idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Opening and closing each post one event, in that order.
        assertEquals(2, events.size());
        assertEquals(ReaderConnectionEventType.OPENED, events.get(0).getEventType());
        assertEquals(ReaderConnectionEventType.CLOSED, events.get(1).getEventType());
    }

    @Test
    public void aNetworkReaderWhoseKeysCannotOpenEndsLikeAnIoFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MobileKeysApi.getInstance().initialize(app, ScanningTest.centralConfiguration());
        NetworkReaderController controller =
                ((ReaderScanController) MobileKeysApi.getInstance().getReaderConnectionController()).getNetworkReaderController();
        try (ServerSocket reader = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread readerSide = new Thread(() -> {
                try {
                    // Accepting and closing at once leaves the controller with a connection that
                    // ends before any exchange.
                    reader.accept().close();
                } catch (IOException e) {
                    // Wrapping is needed because the lambda may not throw the checked IOException.
                    throw new IllegalStateException(e);
                }
            });
            readerSide.start();
            assertFalse(controller.openNetworkReaderSynchronous(Uri.parse("networkreader://127.0.0.1:" + reader.getLocalPort())));
            readerSide.join(5000);
        }
    }
}
