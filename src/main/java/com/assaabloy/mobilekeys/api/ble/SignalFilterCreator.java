package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

/**
 * Makes the signal filter of each reader, by its address.
 */
public interface SignalFilterCreator {
    /**
     * Filters keep per-reader state, such as the last sample and value.
     */
    SignalFilter createFilter(String address);
}
