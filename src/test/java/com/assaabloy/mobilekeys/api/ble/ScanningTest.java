package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import app.crypto.EventBus;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    private static void idleAll() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void foregroundScanningFindsAndOpensANearbyReader() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(BluetoothManager.class)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        List<Object> states = new ArrayList<>();
        EventBus.getInstance(app).register(states::add, ScanStateEvent.class);

        UuidPair lock = new UuidPair(UUID.fromString("00009800-0000-1000-8000-00177a000001"),
                UUID.fromString("00009801-0000-1000-8000-00177a000001"));
        ScanConfiguration configuration = new ScanConfiguration(new OpeningTriggerMediator(new ProximityTrigger()),
                Map.of(1, lock), BluetoothMode.CENTRAL, false);
        List<String> connections = new ArrayList<>();
        new ReaderConnectionCallback(app).registerReceiver(new ReaderConnectionListener() {
            public void onReaderConnectionOpened(Reader reader, OpeningType type) { connections.add("opened " + reader.address()); }
            public void onReaderConnectionClosed(Reader reader, OpeningResult result) { connections.add("closed"); }
            public void onReaderConnectionFailed(Reader reader, OpeningType type, OpeningStatus status) { connections.add("failed " + status); }
        });
        MobileKeysApi.getInstance().initialize(app, configuration);
        MobileKeysApi.getInstance().getReaderConnectionController()
                .startForegroundScanning(new Notification.Builder(app, "scan").build());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleScanService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BleScanService.class, started).create().startCommand(0, 1);
        idleAll();

        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        assertEquals(1, states.size());
        assertTrue(((ScanStateEvent) states.get(0)).isScanning());

        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        ScanResult near = new ScanResult(reader, ScanRecord.parseFromBytes(new byte[]{5, 0x09, 'D', 'o', 'o', 'r'}), -40,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, near);
        }
        idleAll();
        assertEquals(List.of("opened 00:11:22:33:44:55"), connections);
        assertEquals(1, MobileKeysApi.getInstance().getReaderConnectionController().countReaders());
    }

    private static class ProximityTrigger extends RangeBasedOpeningTrigger {
        ProximityTrigger() {
            super(3000, OpeningType.PROXIMITY);
        }

        @Override
        protected boolean isInRange(Reader reader) {
            return reader.isInProximityRange();
        }
    }
}
