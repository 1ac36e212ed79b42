/*
 * Holds the settings the scanner reads through ScanSettingsSource: the trigger mediator, the
 * lock-service UUID map, the Bluetooth mode, and fixed scan timing, sensitivity and advertisement
 * data. Only the mode can change after construction. setBluetoothMode reports each change, with
 * the old and new mode, to the single mode listener registered through bЮ042EЮ042E042EЮ until
 * b042E042EЮ042E042EЮ removes it.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import app.crypto.ScanSettingsSource;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import java.util.HashMap;
import java.util.Map;
import scanning.ScanEvents.ModeListener;

/**
 * How the library looks for readers: the triggers that decide openings, the lock services to
 * scan for, the Bluetooth roles, and the scan's timing. A change of Bluetooth mode is told to the
 * listener that the roles' controller registers.
 */
public class ScanConfiguration implements ScanSettingsSource {

    private static final long SCAN_TIMEOUT = 5000L;
    private static final long SCAN_CLEANUP_INTERVAL = 1000L;
    private static final byte[] DEFAULT_VENDOR_DATA = {1, 1, 0, -60, -80, -70, 1};

    private final OpeningTriggerMediator rootOpeningTrigger;
    private final Map<Integer, UuidPair> lockServiceCodeUuids;
    private final boolean allowBackgroundScanning;
    private final ReaderConnectionParams readerConnectionParams = new ReaderConnectionParams();
    private final ReaderScanningParams readerScanningParams = new ReaderScanningParams();
    private BluetoothMode bluetoothMode;
    /**
     * Null while no listener is registered; setBluetoothMode then only stores the mode.
     */
    private ModeListener modeListener;

    public ScanConfiguration(OpeningTriggerMediator rootOpeningTrigger, Map<Integer, UuidPair> lockServiceCodeUuids,
            BluetoothMode bluetoothMode, boolean allowBackgroundScanning) {
        this.rootOpeningTrigger = rootOpeningTrigger;
        // The map is copied here and again in lockServiceCodeUuids, so later changes to the
        // caller's map or to a returned one never reach this configuration.
        this.lockServiceCodeUuids = new HashMap<>(lockServiceCodeUuids);
        this.bluetoothMode = bluetoothMode;
        this.allowBackgroundScanning = allowBackgroundScanning;
    }

    public OpeningTriggerMediator getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }

    public boolean allowBackgroundScanning() {
        return allowBackgroundScanning;
    }

    @Override
    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        return new HashMap<>(lockServiceCodeUuids);
    }

    public ReaderConnectionParams getReaderConnectionParams() {
        return readerConnectionParams;
    }

    public ReaderScanningParams getReaderScanningParams() {
        return readerScanningParams;
    }

    public BluetoothMode bluetoothMode() {
        return bluetoothMode;
    }

    /**
     * Changes the Bluetooth mode and tells the registered listener.
     */
    public void setBluetoothMode(BluetoothMode mode) {
        // The old mode is kept so the listener gets both; the listener is called even when the new
        // mode equals the old one.
        BluetoothMode previous = bluetoothMode;
        bluetoothMode = mode;
        if (modeListener != null) {
            modeListener.onModeChanged(previous, mode);
        }
    }

    /**
     * Registers the listener told of mode changes.
     */
    public void bЮ042EЮ042E042EЮ(ModeListener listener) {
        // Only one listener is held; registering another replaces it.
        this.modeListener = listener;
    }

    /**
     * Removes the listener told of mode changes.
     */
    public void b042E042EЮ042E042EЮ() {
        this.modeListener = null;
    }

    @Override
    public ScanFilter.Builder scanFilterBuilder() {
        return null;
    }

    @Override
    public ScanSettings scanSettings() {
        return null;
    }

    @Override
    public ScanMode scanMode() {
        return ScanMode.OPTIMIZE_POWER_CONSUMPTION;
    }

    @Override
    public long scanCleanupInterval() {
        return SCAN_CLEANUP_INTERVAL;
    }

    @Override
    public long scanTimeout() {
        return SCAN_TIMEOUT;
    }

    @Override
    public RssiSensitivity rssiSensitivity() {
        // NORMAL adds no offset to measured signals; LOW would subtract 5 dB and HIGH would add 5.
        return RssiSensitivity.NORMAL;
    }

    @Override
    public byte[] defaultAdvertisementVendorData() {
        // A clone is returned each time, so a caller that changes the returned array cannot change
        // the shared default.
        return DEFAULT_VENDOR_DATA.clone();
    }
}
