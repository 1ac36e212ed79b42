package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Told when the secure element's content changed.
 */
public interface SecureElementListener {
    /**
     * No details are passed; the listener must find out what changed itself.
     */
    void onSecureElementChange();
}
