/*
 * A snapshot of a reader. The signal values, scan time and movement are fixed at construction and
 * returned by the overridden accessors, so later scans do not alter a handle already handed out.
 * Address, name and profile go to the Reader base.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A reader as it was at one moment: its signal and movement no longer change.
 */
public class ReaderHandle extends Reader {

    private final int rssi;
    private final int rawRssi;
    private final long lastScanTimeStamp;
    private final Movement movement;
    private final Collection<Long> scanHistory;

    public ReaderHandle(int rssi, int rawRssi, long lastScanTimeStamp, String address, String name,
            BleDeviceProfile profile, Movement movement, Collection<Long> scanHistory) {
        super(address, name, profile);
        this.rssi = rssi;
        this.rawRssi = rawRssi;
        this.lastScanTimeStamp = lastScanTimeStamp;
        this.movement = movement;
        // Copied, so later changes to the caller's collection are not seen here; a null collection
        // throws.
        this.scanHistory = new ArrayList<>(scanHistory);
    }

    @Override
    public int rssi() {
        return rssi;
    }

    @Override
    public int rawRssi() {
        return rawRssi;
    }

    @Override
    public long lastScanTimeStamp() {
        return lastScanTimeStamp;
    }

    @Override
    public Collection<Long> scanHistory() {
        // Each call returns a new list, so callers cannot modify the stored history.
        return new ArrayList<>(scanHistory);
    }

    @Override
    public Movement getMovement() {
        return movement;
    }
}
