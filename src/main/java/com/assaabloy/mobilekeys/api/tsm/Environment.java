package com.assaabloy.mobilekeys.api.tsm;

/**
 * A server environment the library talks to: its host, the pin of its public key
 * ("sha256/…"), its name and its URL.
 */
public interface Environment {
    String host();

    /**
     * A pin in the "sha256/…" form, not the key itself.
     */
    String publicKey();

    String displayName();

    String url();
}
