/*
 * Robolectric tests that drive the library's Bluetooth LE scanning through its public controller
 * and check the platform side through shadows. Each test grants permissions and enables the shadow
 * adapter, then initializes the shared MobileKeysApi singleton with a central-mode configuration.
 * It starts BleScanService by hand from the intent the controller asked for, then feeds mode
 * changes or fake scan results. Asserts cover active scans, advertisement requests, component
 * states and listener callbacks. The singleton keeps its state across tests, so most tests end
 * with stopScanning. Private fields are read by reflection through field, and answerServiceAdded
 * stands in for the framework's GATT callback.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.bluetooth.BluetoothGattServer;
import android.content.ComponentName;
import app.crypto.EventBus;
import app.crypto.MobileKeysProvider;
import app.crypto.ReaderGattSessionTest;
import app.crypto.TokenGate;
import app.crypto.NfcReaderService;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.network.NfcTagNetworkReaderActivity;
import app.crypto.GattServerCallback;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Robolectric runner provides the shadow adapter, scanner, advertiser, package manager and
 * loopers that every assertion below inspects.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    /**
     * Work that runs while one looper is idled can post messages to another looper. Three passes
     * over all loopers let those follow-up messages run too; work chained deeper than that stays
     * queued until the next call.
     */
    private static void idleAll() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Builds a configuration with one lock UUID pair under key 1, the proximity trigger from
     * ReaderTrackingTest and CENTRAL mode. It is public and static so other tests can initialize
     * the API with the same setup.
     */
    public static ScanConfiguration centralConfiguration() {
        UuidPair lock = new UuidPair(UUID.fromString("00009800-0000-1000-8000-00177a000001"),
                UUID.fromString("00009801-0000-1000-8000-00177a000001"));
        return new ScanConfiguration(new OpeningTriggerMediator(new ReaderTrackingTest.ProximityTrigger()), Map.of(1, lock),
                BluetoothMode.CENTRAL, false);
    }

    /**
     * Grants the scan, connect, advertise and fine-location permissions, declares the LE feature
     * and turns the shadow adapter on. The adapter is returned so tests can reach its shadow
     * scanner and advertiser.
     */
    private static BluetoothAdapter enableBluetooth(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(BluetoothManager.class)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /**
     * startForegroundScanning only asks for the service to start; Robolectric records that intent
     * instead of running it. The helper therefore takes the recorded intent, checks that it
     * targets BleScanService and builds, creates and starts the service itself with flags 0 and
     * start id 1. It then idles the loopers so work the service posted on start has run before the
     * caller asserts.
     */
    private static BleScanService startService(Application app) {
        MobileKeysApi.getInstance().getReaderConnectionController()
                .startForegroundScanning(new Notification.Builder(app, "scan").build());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleScanService.class.getName(), started.getComponent().getClassName());
        BleScanService service = Robolectric.buildService(BleScanService.class, started).create().startCommand(0, 1).get();
        idleAll();
        return service;
    }

    /**
     * Walks from the runtime class up through each superclass and returns the first declared field
     * with that name. A subclass field therefore hides a superclass field of the same name. If no
     * class declares the field, NoSuchFieldException is thrown; a field that exists but holds null
     * returns null.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Plays the framework's part: reports the GATT service as added once the peripheral role has opened its server. */
    private static Thread answerServiceAdded(Object modes) {
        // Runs on its own thread so it can poll while the test thread idles the loopers that
        // create the peripheral server.
        Thread thread = new Thread(() -> {
            try {
                Object server = null;
                // Waits in 10 ms steps until the mode object holds a peripheral controller with a
                // server. The controller stays null while only the central role runs.
                while (server == null) {
                    Thread.sleep(10);
                    Object peripheral = field(modes, "peripheralController");
                    server = peripheral == null ? null : field(peripheral, "server");
                }
                // The callback is only sent once the GATT server exists and has a service
                // registered, so onServiceAdded gets a real service to report.
                while (field(server, "gattServer") == null
                        || ((BluetoothGattServer) field(server, "gattServer")).getServices().isEmpty()) {
                    Thread.sleep(10);
                }
                BluetoothGattServer gattServer = (BluetoothGattServer) field(server, "gattServer");
                ((GattServerCallback) field(server, "callback")).onServiceAdded(0, gattServer.getServices().get(0));
            } catch (Exception e) {
                // A failure here ends only this thread; the test sees it through the assertions
                // that follow join.
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void modeChangesAddAndDropThePeripheralRoleBesideTheScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = enableBluetooth(app);
        MobileKeysApi.getInstance().initialize(app, centralConfiguration());
        // the library is started once per process: the configuration is the one it was started with
        ScanConfiguration configuration = MobileKeysApi.getInstance().getReaderConnectionController().getScanConfiguration();
        // The service's controller field holds the object that owns the central and peripheral
        // roles, which answerServiceAdded inspects.
        Object modes = field(startService(app), "controller");
        // In CENTRAL mode one scan runs and nothing advertises.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        // The helper thread is started before the mode change so it is already polling when the
        // peripheral server appears.
        Thread framework = answerServiceAdded(modes);
        configuration.setBluetoothMode(BluetoothMode.DUAL);
        idleAll();
        // Waits at most 5 s for the callback, then idles again so the advertising that follows
        // onServiceAdded is started before the counts are read.
        framework.join(5000);
        idleAll();
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // Adding the peripheral role leaves exactly one scan, so the scan was neither stopped nor
        // duplicated.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        configuration.setBluetoothMode(BluetoothMode.CENTRAL);
        idleAll();
        // Back in CENTRAL the advertisement count drops to 0 while the single scan keeps running.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        // Stops scanning so the shared singleton does not carry an active scan into other tests.
        MobileKeysApi.getInstance().getReaderConnectionController().stopScanning();
    }

    @Test
    public void switchesTurnCardEmulationAndNetworkOpeningsOnAndOff() {
        Application app = RuntimeEnvironment.getApplication();
        MobileKeysApi.getInstance().initialize(app, centralConfiguration());
        ReaderConnectionController controller = MobileKeysApi.getInstance().getReaderConnectionController();
        ComponentName cardEmulation = new ComponentName(app, NfcReaderService.class);

        // enableHce and disableHce switch the NfcReaderService component through the package
        // manager, which is why its enabled setting is read back.
        controller.enableHce();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(cardEmulation));
        controller.disableHce();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(cardEmulation));

        controller.enableNetworkOpeningsViaNfc();
        // Network openings over NFC are a flag on the activity's companion object, not a component
        // state.
        assertTrue(NfcTagNetworkReaderActivity.Companion.getEnabled());
        controller.disableNetworkOpeningsViaNfc();
        assertFalse(NfcTagNetworkReaderActivity.Companion.getEnabled());
        // The network parameters report a 5000 ms connect timeout after these switches.
        assertEquals(5000, controller.getNetworkParameters().getConnectTimeoutMs());
    }

    @Test
    public void aModeChangeReplacesThePlatformScanAndStoppingLeavesNone() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = enableBluetooth(app);
        List<String> seen = new ArrayList<>();
        // The listener is registered before initialize so the very first sighting is recorded as
        // "appeared".
        new ReaderVisibilityCallback(app).registerReceiver(new ReaderVisibilityListener() {
            public void onReaderAppeared(Reader reader) { seen.add("appeared"); }
            public void onReaderUpdated(Reader reader) { seen.add("updated"); }
            public void onReaderDisappeared(Reader reader) { seen.add("disappeared"); }
        });
        MobileKeysApi.getInstance().initialize(app, centralConfiguration());
        BleScanService service = startService(app);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());

        // in range, yet too far to be opened: the scan changes mode
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:66");
        // Delivers the same weak advertisement twice, each time with a fresh timestamp and to
        // every registered callback. Idling after each delivery keeps the events in order: the
        // first makes the reader appear and the second updates it.
        for (int advert = 0; advert < 2; advert++) {
            ScanResult far = new ScanResult(reader, ScanRecord.parseFromBytes(ReaderTrackingTest.ADVERTISEMENT), -80,
                    SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, far);
            }
            idleAll();
        }
        assertEquals(List.of("appeared", "updated"), seen);
        // After the mode change there is still one active scan, in balanced mode, so the earlier
        // scan was replaced rather than joined by a second.
        assertEquals(1, scanner.getActiveScans().size());
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, scanner.getActiveScans().get(0).scanSettings().getScanMode());

        MobileKeysApi.getInstance().getReaderConnectionController().stopScanning();
        // The service was built by hand in startService, so the test also destroys it by hand
        // before checking that no scan is left.
        service.onDestroy();
        idleAll();
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void aStartRefusedForWantOfPermissionLeavesTheNextStartFreeToScan() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = enableBluetooth(app);
        // With BLUETOOTH_SCAN denied the service still starts but must not scan.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        MobileKeysApi.getInstance().initialize(app, centralConfiguration());
        startService(app);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        // After the permission is granted a second start scans, so the refused first start left
        // nothing that blocks it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        BleScanService service = startService(app);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        MobileKeysApi.getInstance().getReaderConnectionController().stopScanning();
        service.onDestroy();
        idleAll();
    }

    @Test
    public void foregroundScanningOpensANearbyReaderThatFailsWhileTheKeysCannotOpen() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = enableBluetooth(app);
        List<Object> states = new ArrayList<>();
        // Collects every ScanStateEvent the library posts, so the test can count state changes.
        EventBus.getInstance(app).register(states::add, ScanStateEvent.class);

        List<String> connections = new ArrayList<>();
        ReaderConnectionCallback connectionCallback = new ReaderConnectionCallback(app);
        connectionCallback.registerReceiver(new ReaderConnectionListener() {
            public void onReaderConnectionOpened(Reader reader, OpeningType type) { connections.add("opened " + reader.address()); }
            public void onReaderConnectionClosed(Reader reader, OpeningResult result) { connections.add("closed"); }
            public void onReaderConnectionFailed(Reader reader, OpeningType type, OpeningStatus status) { connections.add("failed " + status); }
        });
        List<String> seen = new ArrayList<>();
        new ReaderVisibilityCallback(app).registerReceiver(new ReaderVisibilityListener() {
            public void onReaderAppeared(Reader reader) { seen.add("appeared " + reader.address()); }
            public void onReaderUpdated(Reader reader) { }
            public void onReaderDisappeared(Reader reader) { seen.add("disappeared"); }
        });
        MobileKeysApi.getInstance().initialize(app, centralConfiguration());
        startService(app);

        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        // Starting the service posts exactly one scan-state event, and it reports scanning.
        assertEquals(1, states.size());
        assertTrue(((ScanStateEvent) states.get(0)).isScanning());

        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The record holds a single name entry: the length byte 5 covers the type byte 0x09 and
        // the four characters. The -40 signal is strong enough for the trigger to open the reader.
        ScanResult near = new ScanResult(reader, ScanRecord.parseFromBytes(new byte[]{5, 0x09, 'D', 'o', 'o', 'r'}), -40,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, near);
        }
        idleAll();
        // One strong sighting is enough for an opening to start, and the reader is counted as
        // visible.
        assertEquals(List.of("opened 00:11:22:33:44:55"), connections);
        assertEquals(List.of("appeared 00:11:22:33:44:55"), seen);
        assertEquals(1, MobileKeysApi.getInstance().getReaderConnectionController().countReaders());

        // the keys can't open (the secure element stops at its hidden install data): the opening fails
        ReaderGattSessionTest.playReader(reader);
        idleAll();
        // The failure is reported after the earlier "opened" entry, with status
        // BLUETOOTH_COMMUNICATION_FAILED.
        assertEquals(List.of("opened 00:11:22:33:44:55", "failed BLUETOOTH_COMMUNICATION_FAILED"), connections);
        TokenGate token = ((MobileKeysProvider) MobileKeysApi.getInstance().getMobileKeys()).getTokenGate();
        // The token gate can be acquired again, so the failed opening released it. The test
        // releases it right away so the gate stays free.
        assertTrue(token.tryAcquire(this));
        token.release(this);
        connectionCallback.unregisterReceiver();
        MobileKeysApi.getInstance().getReaderConnectionController().stopScanning();
        // stopScanning asks the platform to stop BleScanService, which the shadow records as the
        // next stopped service.
        assertEquals(BleScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
