/*
 * Tells whether scanning started or stopped. The two factory methods are the only way to make one,
 * and each fixes the flag.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * Scanning for readers started or stopped.
 */
public final class ScanStateEvent {

    private final boolean scanning;

    private ScanStateEvent(boolean scanning) {
        this.scanning = scanning;
    }

    public static ScanStateEvent scanningStarted() {
        return new ScanStateEvent(true);
    }

    public static ScanStateEvent scanningStopped() {
        return new ScanStateEvent(false);
    }

    public boolean isScanning() {
        return scanning;
    }
}
