package app.crypto;

import org.bouncycastle.crypto.CipherParameters;

/**
 * A DSA public key: its public value y over the DSA domain parameters.
 */
public interface Verifier extends CardPublicKey, DsaKey {
    void initPublicKey(CipherParameters key);

    void update(byte[] buffer, short offset, short length) throws IsoStatusException;

    short finish(byte[] buffer, short offset);

    boolean isVerified();

    void reset();

    CipherParameters getKeyParameters();
}
