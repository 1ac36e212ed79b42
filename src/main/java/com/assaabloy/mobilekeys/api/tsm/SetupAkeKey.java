package com.assaabloy.mobilekeys.api.tsm;

/**
 * A key for asymmetric key exchange that the trusted service manager hands over, set up before use.
 */
public interface SetupAkeKey {

    /**
     * To be called before the key is used.
     */
    void initialize();
}
