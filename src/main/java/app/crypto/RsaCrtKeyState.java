/*
 * Holds an RSA private key as its five CRT components, each in a BigField filled from
 * RSAPrivateCrtKeyParameters or from byte buffers through the setters. The getters write a
 * component into a caller buffer and return what BigField.getValue returns. getKeyParameters turns
 * the components back into a Bouncy Castle RSAPrivateCrtKeyParameters, and reset clears them
 * together with the state in AbstractRsaState.
 */
package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * RSA private key held in CRT form.
 */
public class RsaCrtKeyState extends AbstractRsaState implements Transport {

    /**
     * p and q are the primes, dp and dq the CRT exponents, and qInv the inverse of q mod p,
     * matching the RSAPrivateCrtKeyParameters getters they are copied from.
     */
    public BigField p = new BigField();
    public BigField q = new BigField();
    public BigField dp = new BigField();
    public BigField dq = new BigField();
    public BigField qInv = new BigField();

    public RsaCrtKeyState(final short bitLength) {
        super(true, bitLength);
        // Type 6 is set after super() by both constructors, so a CRT key always reports the same
        // type.
        this.keyType = 6;
    }

    /**
     * The modulus and private exponent of the given key go to the parent constructor, and the CRT
     * components are then copied into this object's fields.
     */
    public RsaCrtKeyState(final RSAPrivateCrtKeyParameters key) {

        super(new RSAKeyParameters(true, key.getModulus(), key.getExponent()));
        this.keyType = 6;
        this.setKeyParameters(key);
    }

    /**
     * The key must be RSAPrivateCrtKeyParameters or the cast throws ClassCastException; only the
     * five CRT fields change here, nothing set in the parent.
     */
    @Override
    public void setKeyParameters(final CipherParameters key) {
        this.p.setValue(((RSAPrivateCrtKeyParameters) key).getP());
        this.q.setValue(((RSAPrivateCrtKeyParameters) key).getQ());
        this.dp.setValue(((RSAPrivateCrtKeyParameters) key).getDP());
        this.dq.setValue(((RSAPrivateCrtKeyParameters) key).getDQ());
        this.qInv.setValue(((RSAPrivateCrtKeyParameters) key).getQInv());
    }

    @Override
    public void setP(final byte[] buffer, final short offset, final short limit) throws IsoStatusException {
        p.setValue(buffer, offset, limit);
    }

    @Override
    public void setQ(final byte[] buffer, final short offset, final short limit) throws IsoStatusException {
        q.setValue(buffer, offset, limit);
    }

    @Override
    public void setDp(final byte[] buffer, final short offset, final short limit) throws IsoStatusException {
        dp.setValue(buffer, offset, limit);
    }

    @Override
    public void setDq(final byte[] buffer, final short offset, final short limit) throws IsoStatusException {
        dq.setValue(buffer, offset, limit);
    }

    @Override
    public void setQInv(final byte[] buffer, final short offset, final short limit) throws IsoStatusException {
        qInv.setValue(buffer, offset, limit);
    }

    @Override
    public short getP(final byte[] buffer, final short offset) {
        return p.getValue(buffer, offset);
    }

    @Override
    public short getQ(final byte[] buffer, final short offset) {
        return q.getValue(buffer, offset);
    }

    @Override
    public short getDp(final byte[] buffer, final short offset) {
        return dp.getValue(buffer, offset);
    }

    @Override
    public short getDq(final byte[] buffer, final short offset) {
        return dq.getValue(buffer, offset);
    }

    @Override
    public short getQInv(final byte[] buffer, final short offset) {
        return qInv.getValue(buffer, offset);
    }

    /**
     * The parent state is cleared first, then each CRT component, so a later isInitialized reports
     * false until all five are set again.
     */
    @Override
    public void reset() {
        super.reset();
        p.clear();
        q.clear();
        dp.clear();
        dq.clear();
        qInv.clear();
    }

    /**
     * Checks only the five CRT fields, not any state kept in AbstractRsaState, so a key filled
     * through the five setters counts as ready.
     */
    @Override
    public boolean isInitialized() {
        return p.isSet() && q.isSet() && dp.isSet() && dq.isSet() && qInv.isSet();
    }

    /**
     * The modulus is rebuilt as p times q, for example p = 11 and q = 13 give 143. The public and
     * private exponents are passed as null, so only the CRT values carry the key.
     */
    @Override
    public CipherParameters getKeyParameters() {
        if (!isInitialized()) IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
        return new RSAPrivateCrtKeyParameters(
                p.getValue().multiply(q.getValue()),
                null,
                null,
                p.getValue(),
                q.getValue(),
                dp.getValue(),
                dq.getValue(),
                qInv.getValue()
        );
    }
}
