/*
 * Declares an elliptic-curve key's domain parameters as setters and readers over byte ranges. The
 * parameters are the field prime or reduction polynomial, the coefficients a and b, the generator,
 * the order, and a cofactor held as a short. Each read method takes a buffer and an offset and
 * returns a short.
 */
package app.crypto;

import java.security.SecureRandom;
import org.bouncycastle.crypto.KeyGenerationParameters;

/**
 * A key over elliptic-curve domain parameters.
 */
public interface Channel extends StateQuery {
    void setPrime(byte[] buffer, short offset, short length) throws IsoStatusException;

    void setReductionK1(short k1) throws IsoStatusException;

    /**
     * Takes three exponents where setReductionK1 takes one, which are the two shapes a
     * binary-field reduction polynomial can have.
     */
    void setReductionPolynomial(short k1, short k2, short k3) throws IsoStatusException;

    void setCurveA(byte[] buffer, short offset, short length) throws IsoStatusException;

    void setCurveB(byte[] buffer, short offset, short length) throws IsoStatusException;

    void setGenerator(byte[] buffer, short offset, short length) throws IsoStatusException;

    void setOrder(byte[] buffer, short offset, short length) throws IsoStatusException;

    void setCofactor(short cofactor);

    short readPrime(byte[] buffer, short offset) throws IsoStatusException;

    short readCurveA(byte[] buffer, short offset) throws IsoStatusException;

    short readCurveB(byte[] buffer, short offset) throws IsoStatusException;

    short readGenerator(byte[] buffer, short offset) throws IsoStatusException;

    short readOrder(byte[] buffer, short offset) throws IsoStatusException;

    short getCofactor() throws IsoStatusException;

    /**
     * Pairs the given random source with this key's parameters as Bouncy Castle key-generation
     * parameters, which a generator needs in order to make a key on this curve.
     */
    KeyGenerationParameters generateKeyParams(SecureRandom rnd);

    void reset();
}
