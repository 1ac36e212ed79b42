/*
 * Tests reader tracking and opening decisions in the BLE scanning package. FilteredSessionFactory
 * turns scan results into Reader objects. It reports appearance, update and expiry to a
 * ConnectionPolicy, and first-in-range and none-in-range to a ScanEventNotifier. Both are logged
 * as strings, so the tests check the exact order. OpeningTriggerMediator is fed the tracked
 * readers and decides whether to open. The last tests cover delivery of connection events to an
 * app listener and the bounds on connection priority.
 */
package com.assaabloy.mobilekeys.api.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import app.crypto.ConnectionPolicy;
import app.crypto.FilteredSessionFactory;
import app.crypto.OpeningConfig;
import app.crypto.ProximityDevice;
import app.crypto.ReaderConnectionEvent;
import app.crypto.ScanEventNotifier;
import app.crypto.LeScanResult;
import app.crypto.OpeningRoute;
import app.crypto.TaskQueue;
import app.crypto.EventBus;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTrackingTest {

    /** Advertisement: name "Door", vendor data: proximity + motion, thresholds -50/-90/-70, connectable. */
    static final byte[] ADVERTISEMENT = {5, 0x09, 'D', 'o', 'o', 'r', 10, (byte) 0xFF, 0x00, 0x00, 1, 3, 0, -50, -90, -70, 1};

    private final List<String> events = new ArrayList<>();
    private final ConnectionPolicy policy = new ConnectionPolicy() {
        public void onReaderAppeared(ProximityDevice device) { events.add("appeared " + device.address()); }
        public void onReaderUpdated(ProximityDevice device) { events.add("updated " + device.address()); }
        public void onReaderDisappeared(ProximityDevice device) { events.add("disappeared " + device.address()); }
    };
    private final ScanEventNotifier notifier = new ScanEventNotifier() {
        public void onFirstDeviceFound() { events.add("in range"); }
        public void onDevicesEmptied() { events.add("none in range"); }
        public void onFirstConnectableFound() { }
        public void onConnectablesEmptied() { }
    };
    /**
     * A task queue that accepts every post but runs nothing, so expiry happens only through
     * explicit cleanupExpired calls.
     */
    private final TaskQueue queue = new TaskQueue() {
        public boolean post(Runnable r) { return true; }
        public boolean postDelayed(Runnable r, long delayMillis) { return true; }
        public boolean postAtFront(Runnable r) { return true; }
        public boolean postAtFrontDelayed(Runnable r, long delayMillis) { return true; }
        public boolean removeCallbacks(Runnable r) { return true; }
        public boolean hasCallbacks(Runnable r) { return false; }
        public boolean cancelAll(Runnable token) { return true; }
        public boolean isIdle() { return true; }
        public boolean cancel(Runnable r) { return true; }
        public boolean isRunning() { return true; }
        public boolean hasPending() { return false; }
    };

    /** Opens a reader in proximity range; the scanning test uses it too. */
    static class ProximityTrigger extends RangeBasedOpeningTrigger {
        ProximityTrigger() {
            super(3000, OpeningType.PROXIMITY);
        }

        @Override
        protected boolean isInRange(Reader reader) {
            return reader.isInProximityRange();
        }
    }

    @Test
    public void scannedReadersAreTrackedAndExpire() {
        ScanConfiguration configuration = new ScanConfiguration(new OpeningTriggerMediator(), Collections.emptyMap(),
                BluetoothMode.CENTRAL, true);
        FilteredSessionFactory readers = new FilteredSessionFactory(configuration, queue, policy, notifier,
                configuration.getReaderScanningParams().getSignalFilterCreator());
        // Both results use the same address, so the second updates the tracked reader instead of
        // adding one.
        Reader first = readers.onScanResult(LeScanResult.create("AA:BB", -80, ADVERTISEMENT, 1000));
        Reader second = readers.onScanResult(LeScanResult.create("AA:BB", -40, ADVERTISEMENT, 1500));

        assertEquals("AA:BB", second.address());
        assertEquals("Door", second.getName());
        // a reader without scan-response data prints
        assertTrue(second.toString().startsWith("Reader{address='AA:BB', name='Door'"));
        // The first reading is kept as is, while the second rssi is filtered to -56, between the
        // earlier -80 and the raw -40.
        assertEquals(-80, first.rssi());
        assertEquals(-56, second.rssi());
        assertEquals(-40, second.rawRssi());
        // The advertisement's vendor data lists proximity and motion, so seamless is not
        // supported.
        assertTrue(second.supportsOpeningType(OpeningType.MOTION));
        assertFalse(second.supportsOpeningType(OpeningType.SEAMLESS));
        // Still one device, since both results share an address.
        assertEquals(1, readers.getDevices().size());

        // One millisecond past the scan timeout after the last sighting at 1500 makes the reader
        // expire.
        readers.cleanupExpired(1500 + configuration.scanTimeout() + 1);
        assertTrue(readers.getDevices().isEmpty());
        // Appearing and disappearing are bracketed by the in-range and none-in-range notices.
        assertEquals(List.of("in range", "appeared AA:BB", "updated AA:BB", "disappeared AA:BB", "none in range"), events);
    }

    @Test
    public void proximityTriggerOpensInRangeAndWaitsOutItsGracePeriod() {
        OpeningTriggerMediator mediator = new OpeningTriggerMediator(new ProximityTrigger());
        ScanConfiguration configuration = new ScanConfiguration(mediator, Collections.emptyMap(), BluetoothMode.CENTRAL, true);
        FilteredSessionFactory readers = new FilteredSessionFactory(configuration, queue, policy, notifier,
                configuration.getReaderScanningParams().getSignalFilterCreator());
        Reader far = readers.onScanResult(LeScanResult.create("AA:BB", -80, ADVERTISEMENT, 1000));
        // A weak -80 reading is out of proximity range, so nothing opens.
        assertEquals(OpeningRoute.NONE, mediator.onScanReceivedInternal(null, far).getOpeningRoute());

        Reader near = readers.onScanResult(LeScanResult.create("AA:BB", -45, ADVERTISEMENT, 5000));
        // A strong -45 reading four seconds later counts as in range, and the mediator answers
        // BUSY with a proximity trigger action.
        OpeningConfig open = mediator.onScanReceivedInternal(null, near);
        assertEquals(OpeningRoute.BUSY, open.getOpeningRoute());
        assertEquals(OpeningType.PROXIMITY, open.getTriggerAction().openingType());

        // Lets ten seconds of main-looper time pass before the session is reported finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        mediator.sessionFinished("AA:BB", OpeningStatus.SUCCESS, OpeningType.PROXIMITY);
        // Just after a successful session the same reader is not opened again.
        assertEquals(OpeningRoute.NONE, mediator.onScanReceivedInternal(null, near).getOpeningRoute());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After four more seconds of looper time, the same reading opens it once more.
        assertEquals(OpeningRoute.BUSY, mediator.onScanReceivedInternal(null, near).getOpeningRoute());
    }

    @Test
    public void connectionEventsReachTheAppsListener() {
        ReaderConnectionCallback callback = new ReaderConnectionCallback(RuntimeEnvironment.getApplication());
        List<String> received = new ArrayList<>();
        callback.registerReceiver(new ReaderConnectionListener() {
            public void onReaderConnectionOpened(Reader reader, OpeningType type) { received.add("opened " + type); }
            public void onReaderConnectionClosed(Reader reader, OpeningResult result) { received.add("closed " + result.openingStatus()); }
            public void onReaderConnectionFailed(Reader reader, OpeningType type, OpeningStatus status) { received.add("failed " + status); }
        });
        EventBus bus = EventBus.getInstance(RuntimeEnvironment.getApplication());
        // Events are posted with a null reader; the listener receives them only after the main
        // looper is idled, in posting order.
        bus.post(ReaderConnectionEvent.opened(null, OpeningType.PROXIMITY));
        bus.post(ReaderConnectionEvent.closed(null, new OpeningResult(OpeningStatus.SUCCESS, new byte[0], OpeningType.PROXIMITY)));
        bus.post(ReaderConnectionEvent.failed(null, OpeningType.PROXIMITY, OpeningStatus.BUSY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("opened PROXIMITY", "closed SUCCESS", "failed BUSY"), received);
        callback.unregisterReceiver();
    }

    @Test
    public void connectionPriorityOutsideItsRangeIsRefused() {
        ReaderConnectionParams params = new ReaderConnectionParams();
        // -1 is accepted, and it is still the value after 3 is refused with
        // IllegalArgumentException.
        params.setConnectionPriority(-1);
        try {
            params.setConnectionPriority(3);
            throw new AssertionError("priority 3 accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals(-1, params.getConnectionPriority());
        }
    }
}
