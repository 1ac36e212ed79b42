package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Stored credentials could not be migrated to the current format.
 */
public class MigrationException extends RuntimeException {

    /**
     * Unchecked, so callers are not forced to catch it; a cause, when given, is an ApiException.
     */
    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, ApiException cause) {
        super(message, cause);
    }
}
