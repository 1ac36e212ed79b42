/*
 * Computes an elliptic-curve Diffie-Hellman shared secret with Bouncy Castle. setPrivateKey must
 * run first. It accepts only an initialized EcKeyState and keeps that key's private parameters,
 * and process fails with INVALID_INIT until then. process decodes the peer's encoded point on the
 * private key's curve, runs the agreement that mode selects, and left-pads x to the field size.
 * Unless mode is ECDH_PLAIN, it then hashes x with SHA-1 before writing it to the output.
 */
package app.crypto;

import java.math.BigInteger;
import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * Elliptic-curve Diffie-Hellman with the private key set by setPrivateKey: ECDH_SHA1 gives the
 * SHA-1 of the shared x coordinate, ECDHC_SHA1 the same with the cofactor applied, ECDH_PLAIN the
 * x coordinate itself.
 */
public class DefaultCipherSuite extends CipherSuite {

    private final byte mode;
    private ECPrivateKeyParameters privateKey;

    public DefaultCipherSuite(byte mode) {
        this.mode = mode;
    }

    @Override
    public short process(byte[] data, short offset, short count, byte[] buffer, short outputOffset) throws IsoStatusException {
        if (privateKey == null) IsoStatusException.throwStatus(IsoStatusException.INVALID_INIT);
        byte[] encoded = new byte[count];
        System.arraycopy(data, offset, encoded, 0, count);
        ECPublicKeyParameters peer;
        try {
            // The peer point is decoded with the private key's domain parameters, so it must lie
            // on that same curve. Malformed encodings raise IllegalArgumentException, which is
            // reported as ILLEGAL_VALUE.
            peer = new ECPublicKeyParameters(privateKey.getParameters().getCurve().decodePoint(encoded),
                    privateKey.getParameters());
        } catch (IllegalArgumentException e) {
            IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
            // Reached only if throwStatus returns. It lets the compiler see that peer is assigned
            // after the try.
            return -1;
        }
        // Only ECDHC_SHA1 uses the cofactor agreement. ECDH_SHA1, ECDH_PLAIN and any other mode
        // byte use the plain one.
        BasicAgreement agreement = mode == ECDHC_SHA1 ? new ECDHCBasicAgreement() : new ECDHBasicAgreement();
        agreement.init(privateKey);
        BigInteger x = agreement.calculateAgreement(peer);
        // Pads x to the field size in bytes so that leading zero bytes are kept. On a 256-bit
        // curve the secret is always 32 bytes, even when x is numerically smaller.
        byte[] secret = BigIntegers.asUnsignedByteArray(agreement.getFieldSize(), x);
        // Every mode except ECDH_PLAIN is hashed, which replaces the padded x with 20 bytes of
        // SHA-1.
        if (mode != ECDH_PLAIN) {
            SHA1Digest digest = new SHA1Digest();
            digest.update(secret, 0, secret.length);
            secret = new byte[digest.getDigestSize()];
            digest.doFinal(secret, 0);
        }
        // The caller's buffer needs room for 20 bytes, or for the field size in bytes under
        // ECDH_PLAIN. The returned count is that length.
        System.arraycopy(secret, 0, buffer, outputOffset, secret.length);
        return (short) secret.length;
    }

    @Override
    public byte getMode() {
        return mode;
    }

    @Override
    public void setPrivateKey(Endpoint key) throws IsoStatusException {
        // The type is checked before the key's state, so a key of another kind is reported as
        // ILLEGAL_VALUE even when it is uninitialized.
        if (!(key instanceof EcKeyState)) IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
        if (!key.isInitialized()) IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
        privateKey = (ECPrivateKeyParameters) ((EcKeyState) key).getKeyParameters();
    }
}
