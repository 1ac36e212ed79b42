/*
 * Holds an elliptic-curve private key as a scalar, on top of the curve data kept by
 * CurveParameters. The scalar comes from Bouncy Castle ECPrivateKeyParameters or from a byte
 * buffer. getKeyParameters rebuilds ECPrivateKeyParameters from the scalar and the domain
 * parameters once both are present, and reset clears both.
 */
package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

public class EcKeyState extends CurveParameters implements ECKeyOperations {

    public BigField scalar = new BigField();

    public EcKeyState(final byte identifier, final short bitLength) {
        super(identifier, bitLength);
    }

    public EcKeyState(final ECPrivateKeyParameters key) {
        super(key);
        this.setKeyParameters(key);
    }

    /**
     * Accepts only ECPrivateKeyParameters; any other CipherParameters type fails the cast with
     * ClassCastException.
     */
    @Override
    public void setKeyParameters(final CipherParameters key) {
        this.scalar.setValue(((ECPrivateKeyParameters) key).getD());
    }

    @Override
    public void writeScalar(final byte[] buffer, final short offset, final short limit) throws IsoStatusException {
        scalar.setValue(buffer, offset, limit);
    }

    @Override
    public short readValue(final byte[] buffer, final short offset) throws IsoStatusException {

        return scalar.getValue(buffer, offset);
    }

    /**
     * True only when the curve fields are complete and the scalar is set, which getKeyParameters
     * requires before it builds anything.
     */
    @Override
    public boolean isInitialized() {
        return isComplete() && scalar.isSet();
    }

    @Override
    public void reset() {
        super.reset();
        scalar.clear();
    }

    @Override
    public CipherParameters getKeyParameters() {
        if (!isInitialized()) IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
        return new ECPrivateKeyParameters(scalar.getValue(), toDomainParameters());
    }
}
