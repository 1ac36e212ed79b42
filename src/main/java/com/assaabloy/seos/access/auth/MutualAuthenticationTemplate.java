package com.assaabloy.seos.access.auth;

import app.crypto.SessionCrypto;

/**
 * One way of authenticating with the card; it yields the session's crypto.
 */
public interface MutualAuthenticationTemplate {
    /**
     * The implementations here throw a SeosException on failure instead of returning null.
     */
    SessionCrypto authenticate();
}
