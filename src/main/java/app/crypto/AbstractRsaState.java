/*
 * Holds an RSA key as two numbers, the modulus and the exponent, which can be filled from a
 * library key object and turned back into one. The private flag is fixed at construction and
 * chooses the type code. getKeyParameters throws a status exception until both numbers are set,
 * and reset zeroes both and drops them.
 */
package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * An RSA key given by its modulus and exponent; type 4 when public, 5 when private.
 */
public class AbstractRsaState extends ParameterBase implements CardPublicKey, Endpoint {

    public BigField modulus = new BigField();
    public BigField exponent = new BigField();
    public byte keyType;
    private final boolean isPrivate;

    public AbstractRsaState(boolean isPrivate, short bitLength) {
        this.isPrivate = isPrivate;
        // The constructor that takes a key object passes the modulus's bit length, so a 2048-bit
        // modulus gives 2048.
        this.fieldSize = bitLength;
        this.keyType = isPrivate ? (byte) 5 : (byte) 4;
    }

    public AbstractRsaState(RSAKeyParameters key) {
        this(key.isPrivate(), (short) key.getModulus().bitLength());
        modulus.setValue(key.getModulus());
        exponent.setValue(key.getExponent());
    }

    @Override
    public byte getType() {
        return keyType;
    }

    @Override
    public void setKeyParameters(CipherParameters key) {
        // Only the two numbers change here: the private flag and the type code stay as
        // constructed, and a parameter object that is not an RSA key fails the cast.
        modulus.setValue(((RSAKeyParameters) key).getModulus());
        exponent.setValue(((RSAKeyParameters) key).getExponent());
    }

    @Override
    public boolean isInitialized() {
        return modulus.isSet() && exponent.isSet();
    }

    @Override
    public CipherParameters getKeyParameters() {
        if (!isInitialized()) IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
        return new RSAKeyParameters(isPrivate, modulus.getValue(), exponent.getValue());
    }

    @Override
    public void reset() {
        modulus.clear();
        exponent.clear();
    }
}
