package com.assaabloy.mobilekeys.api.ble.filter;

/**
 * Smooths a reader's signal strength over its samples.
 */
public interface SignalFilter {
    /**
     * @return the smoothed value after this sample
     */
    double filter(int rssi, long timestampMs);
}
