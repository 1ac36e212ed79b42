package org.caltalio;

import app.crypto.ProtocolException;

/**
 * Stub: every call fails with status word 0x6A81 (function not supported).
 */
public final class GPSystem {

    /**
     * Private so the class is never instantiated; it is used only through static calls.
     */
    private GPSystem() { }
    
    public static SecureChannel getSecureChannel() {
        ProtocolException.throwFailure((short) 0x6A81);
        return null;
    }

}
