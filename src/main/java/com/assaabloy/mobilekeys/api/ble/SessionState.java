package com.assaabloy.mobilekeys.api.ble;

/**
 * The states of a reader session over GATT.
 */
public enum SessionState {
    /**
     * Listed alphabetically, so ordinal order says nothing about lifecycle order.
     */
    CLOSED, CONNECTED, DISCONNECTED, RECEIVE, SUBSCRIBED, TIMEOUT, TRANSMIT, UNSUBSCRIBED
}
