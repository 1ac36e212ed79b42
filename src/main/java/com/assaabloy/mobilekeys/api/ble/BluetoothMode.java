package com.assaabloy.mobilekeys.api.ble;

/**
 * The Bluetooth roles the phone plays: central (it scans for readers), peripheral (readers
 * connect to it), or both.
 */
public enum BluetoothMode {
    /**
     * Roles are read from the two flags; DUAL sets both.
     */
    CENTRAL(true, false), PERIPHERAL(false, true), DUAL(true, true);

    public final boolean central;
    public final boolean peripheral;

    BluetoothMode(boolean central, boolean peripheral) {
        this.central = central;
        this.peripheral = peripheral;
    }
}
