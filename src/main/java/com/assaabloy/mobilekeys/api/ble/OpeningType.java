package com.assaabloy.mobilekeys.api.ble;

/**
 * How an opening was triggered.
 */
public enum OpeningType {
    /**
     * APPLICATION_SPECIFIC never comes from advertisement bits, which set only the first three.
     */
    PROXIMITY, MOTION, SEAMLESS, APPLICATION_SPECIFIC
}
