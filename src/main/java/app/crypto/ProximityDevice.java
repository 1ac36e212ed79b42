/*
 * Models a scanned BLE device whose signal strength is smoothed and turned into a movement
 * estimate. Each scan result goes through updateFrom, which replaces the profile and name and
 * passes the raw RSSI to updateRssi. That method feeds the RssiTracker's filter and compares the
 * filtered value with the last anchoring reading to choose TOWARDS, AWAY or STATIC. Identity is
 * the address alone, and a one-way reported flag marks devices already handled.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

public class ProximityDevice extends Device {

    public BleDeviceProfile profile;
    private final RssiTracker rssiTracker;
    private static final int MOVE_THRESHOLD = 15;

    private boolean reported = false;
    private Movement movement = Movement.STATIC;
    private int lastRssi = Integer.MIN_VALUE;

    public ProximityDevice(String name, String address, BleDeviceProfile profile) {
        // Defaults to an AmnesiacArmaSignalFilter built with 0.6 and 2000L; the other constructor
        // takes any filter.
        this(name, address, profile, new AmnesiacArmaSignalFilter(0.6, 2000L));
    }

    public ProximityDevice(String name, String address, BleDeviceProfile profile, SignalFilter signalFilter) {
        super(name, address);
        this.profile = profile;
        this.rssiTracker = new RssiTracker(signalFilter);
    }

    public BleDeviceProfile getProfile() {
        return profile;
    }

    public RssiTracker getRssiTracker() {
        return rssiTracker;
    }

    public Movement getTrackedMovement() {
        return movement;
    }

    public void updateRssi(int rssi, long time, RssiSensitivity sensitivity) {
        // Only negative readings are sampled; a zero or positive RSSI is ignored and the movement
        // keeps its previous value.
        if (rssi < 0) {
            rssiTracker.addSample(rssi, time, sensitivity);
            updateMovement(rssiTracker.getFilteredRssi());
        }
    }

    public void updateFrom(LeScanResult scanResult, BleDeviceProfile profile, RssiSensitivity sensitivity) {
        int rssi = scanResult.getRssi();
        long time = scanResult.getTimestamp();
        this.profile = profile;
        this.setName(profile.getName());
        this.updateRssi(rssi, time, sensitivity);
    }

    private void updateMovement(int rssi) {
        // lastRssi starts at Integer.MIN_VALUE, so a first negative filtered value such as -60
        // gives a huge positive delta and reports TOWARDS.
        int delta = rssi - lastRssi;
        if (delta > MOVE_THRESHOLD) {
            movement = Movement.TOWARDS;
            lastRssi = rssi;
        } else if (delta < -MOVE_THRESHOLD) {
            movement = Movement.AWAY;
            lastRssi = rssi;
        } else {
            // The anchor stays put here, so slow drift adds up: from an anchor of -70, a reading
            // of -62 (delta 8) stays STATIC, then -54 (delta 16) turns TOWARDS and becomes the new
            // anchor.
            movement = Movement.STATIC;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ProximityDevice)) {
            return false;
        }

        ProximityDevice that = (ProximityDevice) o;
        // Only the address counts, matching hashCode, so name, profile and RSSI history don't
        // affect set or map lookups.
        return super.address().equals(that.address());
    }

    @Override
    public int hashCode() {
        return address().hashCode();
    }

    /**
     * Returns whether this {@code Device} has been marked as reported.
     *
     * @return {@code true} if this {@code Device} has been marked as reported,
     * or {@code false} otherwise.
     */
    public boolean isReported() {
        return this.reported;
    }

    /**
     * Marks this {@code Device} as reported.
     *
     * @see #isReported()
     */
    public void markReported() {
        // Nothing clears the flag once set.
        this.reported = true;
    }
}
