/*
 * Tests the central-side GATT session against Robolectric shadows, with the test playing the
 * reader. connect builds a channel and a session on a main-looper task queue and asks the session
 * to connect to a scanned reader. It then offers the reader's service and lets the connection
 * complete. notifyFrame injects notifications from the reader. Listener callbacks are logged as
 * strings in events, so each test checks the whole order. A planned disconnect after an exchange
 * ends with disconnected, while a silent reader first times out and is then reported lost on a
 * disconnect the session did not ask for.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams;
import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderGattSessionTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * connect maps id 1 to this service and characteristic pair, and playReader builds the
     * reader's service from the same pair.
     */
    private static final UUID SERVICE = UUID.fromString("00009800-0000-1000-8000-00177a000001");
    private static final UUID CHARACTERISTIC = UUID.fromString("00009801-0000-1000-8000-00177a000001");

    /**
     * Only the callbacks that record here take part in the checks; the others are left empty.
     */
    private final List<String> events = new ArrayList<>();
    private final StateListener stateListener = new StateListener() {
        public boolean onConnected(ProximityDevice device, int connectionId) { events.add("connected"); return true; }
        public void onSessionState(SessionState state) { }
        public void onDeviceDisconnected(ProximityDevice device, SessionState state) { events.add("lost " + state); }
        public void onDisconnected(ProximityDevice device, SessionState state) { events.add("disconnected"); }
    };
    private final ChannelListener channelListener = new ChannelListener() {
        public void onEotReceived(byte[] bs) { events.add("eot " + Hex.toHexString(bs)); }
        public void onFragmentReceived(byte[] bs) { }
        public void onDataSent(byte[] bs) { }
        public void onTimeout(ReaderHandle handle, long l) { events.add("timeout " + handle.address()); }
    };

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BleSession session;
    private BluetoothGattCharacteristic characteristic;

    private BluetoothGatt connect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Tasks run on the main looper, so they execute only when the test idles it.
        TaskQueue queue = new ScanSession(Looper.getMainLooper());
        ReaderConnectionParams params = new ReaderConnectionParams();
        MobileKeysImpl keys = new MobileKeysImpl(new SeosSessionProvider(new MobileKeyReadingTest.CardConnection()), null,
                new TokenGate(new MonotonicClock()));
        GattApduChannel channel = new ScanLimiter(false).createChannel(params, channelListener, queue, new KeysProvider(keys));
        session = new CentralEventSink().createSession(app, queue, Collections.singletonMap(1, new UuidPair(SERVICE, CHARACTERISTIC)),
                stateListener, params, GattSessionConfig.Result.NOT_MATCHED);
        // The profile is looked up, with an empty key, in a store built from a fixed byte table.
        ScannedReader reader = new ScannedReader(ADDRESS, "Door",
                new VendorDataStore(new byte[]{1, 1, 0, -60, -80, -70, 1}).findProfile(new byte[0]));
        // connect must accept the reader and channel before any GATT object exists to drive.
        assertTrue(session.connect(reader, channel));

        // The device is fetched by the same address, so its shadow lists the GATT object the
        // session opened.
        BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(ADDRESS);
        characteristic = playReader(device);
        idle();
        // Returns the first GATT object opened for the device, the one playReader connected.
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /** Plays the reader's side of the phone's GATT connection: it connects and offers its lock service. */
    public static BluetoothGattCharacteristic playReader(BluetoothDevice device) {
        // The session is expected to have opened a GATT object for the device already; its first
        // one is used.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, through which
        // notifications are enabled.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // Lets the shadow accept the session's request to receive notifications on this
        // characteristic.
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        gatt.connect();
        return characteristic;
    }

    private void notifyFrame(BluetoothGatt gatt, String frame) {
        characteristic.setValue(Hex.decode(frame));
        // Calls the GATT callback directly, as the stack would on a notification, then idles so
        // the session handles it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    @Test
    public void readerSelectsTheKeysOverGattAndEndsTheTransmission() {
        BluetoothGatt gatt = connect();
        // The notified frame is one header byte followed by a command; the reply written back must
        // be a single frame ending in the status 9000.
        notifyFrame(gatt, "00" + "00A404000AA0000004400001010001");
        byte[] answer = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(ApduChunk.Kind.SINGLE, ApduChunk.Kind.fromHeader(answer[0]));
        assertArrayEquals(Hex.decode("9000"), java.util.Arrays.copyOfRange(answer, answer.length - 2, answer.length));

        // This second frame from the reader leads to onEotReceived with the payload 01, as the
        // expected events show.
        notifyFrame(gatt, "81" + "0101");
        // Disconnect is requested before the link drops, so the drop is reported through
        // onDisconnected rather than onDeviceDisconnected.
        session.disconnect();
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(List.of("connected", "eot 01", "disconnected"), events);
    }

    @Test
    public void silentReaderTimesOutAndUnexpectedDisconnectIsReported() {
        BluetoothGatt gatt = connect();
        // A second of main-looper time with no frames from the reader is enough for the channel to
        // report a timeout for its address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The link drops without a disconnect request, which reaches onDeviceDisconnected with
        // state DISCONNECTED.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(List.of("connected", "timeout " + ADDRESS, "lost DISCONNECTED"), events);
    }
}
