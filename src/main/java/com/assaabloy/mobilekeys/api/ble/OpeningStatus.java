/*
 * How an opening ended, from success to failed Bluetooth communication.
 */
package com.assaabloy.mobilekeys.api.ble;

public enum OpeningStatus {
    SUCCESS,
    REJECTED,
    READER_ANTI_PASSBACK,
    TIMED_OUT,
    READER_FAILURE,
    BUSY,
    BLUETOOTH_COMMUNICATION_FAILED
}
