package com.assaabloy.mobilekeys.api.ble;

/**
 * What scanning favours.
 */
public enum ScanMode {
    /**
     * Only these two trade-offs exist; there is no balanced mode.
     */
    OPTIMIZE_PERFORMANCE, OPTIMIZE_POWER_CONSUMPTION
}
