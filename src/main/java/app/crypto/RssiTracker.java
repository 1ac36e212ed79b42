package app.crypto;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;

/**
 * A reader's signal over its scans: the last raw value, the smoothed value moved by the
 * sensitivity, and the times of the recent scans.
 */
public class RssiTracker {

    private static final int HISTORY_SIZE = 10;

    private final SignalFilter filter;
    private final Deque<Long> history = new ArrayDeque<>();
    /**
     * Both values stay Integer.MIN_VALUE until the first sample, so an unseen reader sorts below
     * any that were seen.
     */
    private int rawRssi = Integer.MIN_VALUE;
    private int filteredRssi = Integer.MIN_VALUE;
    private long lastSeen;

    public RssiTracker(SignalFilter filter) {
        this.filter = filter;
    }

    public void addSample(int rssi, long timestamp, RssiSensitivity sensitivity) {
        rawRssi = rssi;
        // The filter output is rounded, then the offset is added; for example, -62.6 rounds to
        // -63, and an offset of 5 gives -58.
        filteredRssi = (int) Math.round(filter.filter(rssi, timestamp)) + sensitivity.offset();
        lastSeen = timestamp;
        history.addLast(timestamp);
        // Only the latest 10 timestamps are kept; the oldest is dropped first.
        if (history.size() > HISTORY_SIZE) {
            history.removeFirst();
        }
    }

    public int getFilteredRssi() {
        return filteredRssi;
    }

    /**
     * Returns the filtered value, not the raw one.
     */
    public int getRssi() {
        return filteredRssi;
    }

    public int getRawRssi() {
        return rawRssi;
    }

    public long getLastScanTimeStamp() {
        return lastSeen;
    }

    public Collection<Long> getScanHistory() {
        return new ArrayList<>(history);
    }

    /**
     * Same value as getLastScanTimeStamp; it is 0 before any sample.
     */
    public long lastSeen() {
        return lastSeen;
    }

    /**
     * @return the order in which readers are listed: the stronger signal first.
     */
    public int priority() {
        return filteredRssi;
    }
}
