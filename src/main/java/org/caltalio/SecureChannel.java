/*
 * Each method passes status word 0x6A81 to ProtocolException.throwFailure before doing anything
 * else. It returns 0 only if that call comes back.
 */
package org.caltalio;

import app.crypto.ApduHandler;
import app.crypto.ProtocolException;

/**
 * Stub: every method fails with status word 0x6A81 (function not supported).
 */
public class SecureChannel {
    
    /**
     * All three flags equal 0, so masking a security level with any of them gives 0.
     */
    public static final byte C_MAC = 0;
    public static final byte C_DECRYPTION = 0;    
    public static final byte AUTHENTICATED = 0;

    public int getSecurityLevel() {
        ProtocolException.throwFailure((short) 0x6A81);
        return 0;
    }

    /**
     * The buffer, start and length are never read.
     */
    public byte unwrap(byte[] buf, short start, short len) {
        ProtocolException.throwFailure((short) 0x6A81);
        return 0;
    }
    
    public short decryptData(byte[] buf, short start, short len) {
        ProtocolException.throwFailure((short) 0x6A81);
        return 0;
    }

    public short processSecurity(ApduHandler h) {
        ProtocolException.throwFailure((short) 0x6A81);
        return 0;
    }
    
}
