package com.assaabloy.mobilekeys.api.ble;

/**
 * Scanning in the background is not allowed, and the app is not in the foreground.
 */
public class ServiceNotInForegroundException extends RuntimeException {

    /**
     * Unchecked, so callers that start scanning need not declare it.
     */
    public ServiceNotInForegroundException(String message) {
        super(message);
    }
}
