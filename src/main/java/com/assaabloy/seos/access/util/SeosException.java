/*
 * Unchecked base exception for Seos failures, so callers need not declare it; constructors mirror
 * RuntimeException's.
 */
package com.assaabloy.seos.access.util;

public class SeosException extends RuntimeException {

    public SeosException(String message) {
        super(message);
    }

    public SeosException(Throwable cause) {
        super(cause);
    }

    public SeosException(String message, Throwable cause) {
        super(message, cause);
    }
}
