/*
 * Tests the BLE peripheral role by starting PeripheralController against Robolectric's Bluetooth
 * shadows. The test reads the GATT server and its callback out of the controller's private server
 * object by reflection. It then plays a reader by calling that callback directly. With keys from
 * an API initialized for central scanning, connecting readers are cancelled one after another and
 * the controller ends CLOSED. With keys over the fake card, enabling notifications and writing a
 * framed command moves the state to RECEIVE and then TRANSMIT, leaving a single-frame answer in
 * the characteristic.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.ScanningTest;
import com.assaabloy.mobilekeys.api.ble.SessionState;
import java.lang.reflect.Field;
import java.util.UUID;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeripheralTest {

    /**
     * Reads a private field declared on the object's own runtime class; a field inherited from a
     * superclass is not found and NoSuchFieldException is thrown.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private PeripheralController peripheral;
    private GattServerCallback callback;
    private BluetoothGattServer gattServer;

    /** Starts the peripheral role over the given keys, as the mode controller creates it, and advertises. */
    private BluetoothAdapter start(MobileKeys keys) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The permissions and an enabled adapter are in place before prepare and start run.
        shadowOf(adapter).setEnabled(true);
        peripheral = new PeripheralController(new ScanSession(Looper.getMainLooper()),
                new PeripheralScheduler(), new ScanLimiter(false), new KeysProvider(keys));
        peripheral.prepare(app);
        // start runs on its own thread so this thread stays free to wait for the server and
        // deliver onServiceAdded by hand; the join below comes after that delivery.
        Thread starting = new Thread(peripheral::start);
        starting.start();

        Object server = field(peripheral, "server");
        // Polls every 10 ms, with no upper bound, until the starting thread has set both server
        // fields.
        while (field(server, "callback") == null || field(server, "gattServer") == null) {
            Thread.sleep(10);
        }
        callback = (GattServerCallback) field(server, "callback");
        gattServer = (BluetoothGattServer) field(server, "gattServer");
        // Waits up to 200 polls of 10 ms, about two seconds, for a service to be registered; if
        // none appears, get(0) below throws.
        for (int i = 0; i < 200 && gattServer.getServices().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Reports the first registered service as added with status 0.
        callback.onServiceAdded(0, gattServer.getServices().get(0));
        starting.join(5000);
        // Exactly one advertising request confirms that start went on to advertise.
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        return adapter;
    }

    @Test
    public void readerIsDeniedWhileTheKeysCannotOpenAndTheQueueGoesOn() throws Exception {
        // Keys come from the API initialized with the scanning test's central configuration, the
        // case in which the test expects they cannot open.
        MobileKeysApi.getInstance().initialize(RuntimeEnvironment.getApplication(), ScanningTest.centralConfiguration());
        BluetoothAdapter adapter = start(MobileKeysApi.getInstance().getMobileKeys());
        for (String address : new String[]{"00:11:22:33:44:55", "00:11:22:33:44:66"}) {
            BluetoothDevice reader = adapter.getRemoteDevice(address);
            // Each connecting reader must be cancelled; the second address shows the next
            // connection is still handled after the first denial.
            callback.onConnectionStateChange(reader, 0, BluetoothProfile.STATE_CONNECTED);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(gattServer).isConnectionCancelled(reader));
        }
        assertEquals(SessionState.CLOSED, peripheral.getState());
    }

    @Test
    public void readerConnectedToTheGattServerSelectsTheKeysInFrames() throws Exception {
        BluetoothAdapter adapter = start(new MobileKeysImpl(new SeosSessionProvider(new MobileKeyReadingTest.CardConnection()), null,
                new TokenGate(new MonotonicClock())));
        BluetoothGattService service = gattServer.getServices().get(0);
        BluetoothGattCharacteristic characteristic = service.getCharacteristics().get(0);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        callback.onConnectionStateChange(reader, 0, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // Writing the notification-enable value to the descriptor moves the state to RECEIVE.
        callback.onDescriptorWriteRequest(reader, 1, descriptor, false, false, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SessionState.RECEIVE, peripheral.getState());

        // The write is one header byte followed by the command bytes; the answer frame's header
        // must decode as SINGLE and the frame must end with the success status 9000.
        callback.onCharacteristicWriteRequest(reader, 2, characteristic, false, false, 0,
                Hex.decode("00" + "00A404000AA0000004400001010001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SessionState.TRANSMIT, peripheral.getState());
        byte[] frame = characteristic.getValue();
        assertEquals(ApduChunk.Kind.SINGLE, ApduChunk.Kind.fromHeader(frame[0]));
        assertTrue(Hex.toHexString(frame).endsWith("9000"));
    }
}
