package com.assaabloy.mobilekeys.api;

/**
 * Why an operation of the library failed.
 */
public enum MobileKeysApiErrorCode {
    /**
     * The only constant, so getErrorCode returns it or null.
     */
    INTERNAL_ERROR
}
