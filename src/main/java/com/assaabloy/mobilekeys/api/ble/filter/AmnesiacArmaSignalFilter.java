package com.assaabloy.mobilekeys.api.ble.filter;

/**
 * Moving-average smoothing that moves the value by the given coefficient of each new sample's
 * difference, and starts afresh when the last sample is older than the memory.
 */
public class AmnesiacArmaSignalFilter implements SignalFilter {

    private final double coefficient;
    private final long memoryMs;
    private double value;
    /**
     * Long.MIN_VALUE marks that no sample has been seen yet.
     */
    private long lastTimestamp = Long.MIN_VALUE;

    public AmnesiacArmaSignalFilter(double coefficient, long memoryMs) {
        this.coefficient = coefficient;
        this.memoryMs = memoryMs;
    }

    @Override
    public double filter(int rssi, long timestampMs) {
        // The first sample, or one more than memoryMs after the last, restarts from the raw
        // reading; the sentinel test comes first so the subtraction never overflows.
        if (lastTimestamp == Long.MIN_VALUE || timestampMs - lastTimestamp > memoryMs) {
            value = rssi;
        } else {
            // Example: coefficient 0.25, value -60 and rssi -80 give -65.
            value += coefficient * (rssi - value);
        }
        lastTimestamp = timestampMs;
        return value;
    }
}
