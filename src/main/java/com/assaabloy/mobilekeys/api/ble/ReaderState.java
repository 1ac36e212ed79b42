package com.assaabloy.mobilekeys.api.ble;

/**
 * Which opening range a reader is in.
 */
public enum ReaderState {
    WITHIN_PROXIMITY_RANGE, WITHIN_SEAMLESS_RANGE, WITHIN_MOTION_RANGE, OUT_OF_RANGE
}
