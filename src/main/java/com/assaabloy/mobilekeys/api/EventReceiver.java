package com.assaabloy.mobilekeys.api;

/**
 * Receives the events posted on the event bus for the classes it registered for.
 */
public interface EventReceiver {
    /**
     * Takes Object, so each receiver must check the event's class itself.
     */
    void onEvent(Object event);
}
