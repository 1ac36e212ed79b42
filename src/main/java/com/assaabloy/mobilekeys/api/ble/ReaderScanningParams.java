package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;

/**
 * How scanned readers' signals are smoothed: the filter made for each reader.
 */
public class ReaderScanningParams {

    private final SignalFilterCreator signalFilterCreator;

    public ReaderScanningParams(SignalFilterCreator signalFilterCreator) {
        this.signalFilterCreator = signalFilterCreator;
    }

    /**
     * Smooths each reader's signal with a coefficient of 0.6, forgetting it after 2 s.
     */
    public ReaderScanningParams() {
        // A new filter per reader, so readers never share smoothing state; the address is not
        // used.
        this(address -> new AmnesiacArmaSignalFilter(0.6, 2000L));
    }

    public SignalFilterCreator getSignalFilterCreator() {
        return signalFilterCreator;
    }
}
