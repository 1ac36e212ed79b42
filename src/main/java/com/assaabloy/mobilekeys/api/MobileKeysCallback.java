package com.assaabloy.mobilekeys.api;

/**
 * The host app's callback for the outcome of a long-running operation of the library.
 */
public interface MobileKeysCallback {
}
