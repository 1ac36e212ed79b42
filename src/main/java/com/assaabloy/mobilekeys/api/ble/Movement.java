package com.assaabloy.mobilekeys.api.ble;

/**
 * How a reader's signal changes between scans.
 */
public enum Movement {
    STATIC, TOWARDS, AWAY
}
