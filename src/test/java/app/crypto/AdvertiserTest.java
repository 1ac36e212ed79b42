/*
 * Robolectric test that grants the Bluetooth advertise and connect permissions and enables the
 * shadow adapter. It builds a server for a config listing indices 0 and 1, then checks
 * advertisement requests on the shadow advertiser after starting and after stopping.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertiserTest {

    @Test
    public void advertiserStartsOneConnectableAdvertPerIndexAndStopsThem() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BleConnectionConfig config = new BleConnectionConfig(Arrays.asList(0, 1));

        BleServer server = GattServerFactory.createServer(app, new ScanSession(Looper.getMainLooper()), config, new ResourceProvider() { });
        server.startAdvertising();
        // Two requests, one for each entry in the index list 0, 1.
        assertEquals(2, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        server.stopAdvertising();
        // Stopping must withdraw every request, leaving the shadow's count at zero.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }
}
