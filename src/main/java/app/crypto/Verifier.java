package app.crypto;

import org.bouncycastle.crypto.CipherParameters;

/**
 * A DSA public key: its public value y over the DSA domain parameters.
 */
public interface Verifier extends CardPublicKey, DsaKey {
    void initPublicKey(CipherParameters key);

    /**
     * Offsets and lengths are shorts, so a buffer region stays under 32768 bytes.
     */
    void setY(byte[] buffer, short offset, short length) throws IsoStatusException;

    short getY(byte[] buffer, short offset);

    void reset();

    CipherParameters getKeyParameters();
}
