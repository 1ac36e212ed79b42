/*
 * Adapts the library's Reader to a device found by scanning. Signal strength, last scan time and
 * scan history are all read from the inherited RSSI tracker, and movement comes from the inherited
 * tracked movement.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;

import java.util.Collection;

public class ScannedReader extends Reader {

    private static final int retryLimit = 5;

    private int lastRssi2 = Integer.MIN_VALUE;

    public ScannedReader(
            String identifier,
            String name,
            BleDeviceProfile profile
    ) {
        super(identifier, name, profile);
    }

    /**
     * Same as the three-argument form, but also hands a SignalFilter to Reader.
     */
    public ScannedReader(
            String identifier,
            String name,
            BleDeviceProfile profile,
            SignalFilter signalFilter
    ) {
        super(identifier, name, profile, signalFilter);
    }

    @Override
    public int rssi() {
        return getRssiTracker().getRssi();
    }

    @Override
    public int rawRssi() {
        return getRssiTracker().getRawRssi();
    }

    @Override
    public long lastScanTimeStamp() {
        return getRssiTracker().getLastScanTimeStamp();
    }

    @Override
    public Collection<Long> scanHistory() {
        return getRssiTracker().getScanHistory();
    }

    @Override
    public Movement getMovement() {
        return getTrackedMovement();
    }

    public CommunicationProfileVersion getProfileVersion() {
        // Goes through the profile's communication profile; profile is the field inherited from
        // Reader.
        return profile.getCommunicationProfile().getVersion();
    }

    /**
     * Builds a ReaderHandle from the readings taken at call time, with each tracker getter called
     * separately, plus the address, name, profile and movement. The handle's constructor argument
     * order must match this list.
     */
    public ReaderHandle createSnapshot() {
        return new ReaderHandle(
                getRssiTracker().getRssi(),
                getRssiTracker().getRawRssi(),
                getRssiTracker().getLastScanTimeStamp(),
                address(),
                getName(),
                profile,
                getTrackedMovement(),
                getRssiTracker().getScanHistory()
        );
    }
}
