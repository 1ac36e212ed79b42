package com.assaabloy.mobilekeys.api.secureelement;

/**
 * The secure element could not do what was asked.
 */
public class SecureElementException extends RuntimeException {

    /**
     * Unchecked, so callers are not forced to handle it.
     */
    public SecureElementException(String message) {
        super(message);
    }

    public SecureElementException(String message, Throwable cause) {
        super(message, cause);
    }
}
