package com.assaabloy.mobilekeys.api.secureelement;

/**
 * The connection to the secure element failed.
 */
public class SecureElementConnectionException extends SecureElementException {

    /**
     * A subclass, so catching SecureElementException also catches this.
     */
    public SecureElementConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
