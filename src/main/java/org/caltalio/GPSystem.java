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
        // 27265 is 0x6A81, the status word named in the class comment.
        ProtocolException.throwFailure((short) 27265);
        return null;
    }

}
