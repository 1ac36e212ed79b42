/*
 * Holds the DSA domain parameters p, q and g in three BigFields and converts them to and from
 * Bouncy Castle DSAKeyParameters. The key counts as initialized only when all three are set, and
 * until then getKeyParameters refuses with UNINITIALIZED_KEY. The private flag of the parameters
 * it builds follows the type byte.
 */
package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;

/**
 * A key over DSA domain parameters p, q and g; type 7 when public, 8 when private.
 */
public abstract class DsaSignerBase extends ParameterBase {

    public BigField p = new BigField();
    public BigField q = new BigField();
    public BigField g = new BigField();

    public DsaSignerBase(byte type, short bitLength) {
        this.fieldType = type;
        this.fieldSize = bitLength;
    }

    public DsaSignerBase(DSAKeyParameters key) {
        // The type is 8 for a private key and 7 for a public one, and the size is the bit length
        // of p. A 2048-bit p gives a size of 2048.
        this(key.isPrivate() ? (byte) 8 : (byte) 7, (short) key.getParameters().getP().bitLength());
        setKeyParameters(key);
    }

    @Override
    public void setKeyParameters(CipherParameters key) {
        // Only the domain parameters are taken. The cast throws ClassCastException for parameters
        // that are not DSA ones.
        DSAParameters parameters = ((DSAKeyParameters) key).getParameters();
        p.setValue(parameters.getP());
        q.setValue(parameters.getQ());
        g.setValue(parameters.getG());
    }

    @Override
    public boolean isInitialized() {
        return p.isSet() && q.isSet() && g.isSet();
    }

    @Override
    public void reset() {
        p.clear();
        q.clear();
        g.clear();
    }

    @Override
    public CipherParameters getKeyParameters() {
        if (!isInitialized()) IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
        // The parameters built here carry the domain only, with no key value. A fieldType of 8
        // marks them private.
        return new DSAKeyParameters(fieldType == 8, new DSAParameters(p.getValue(), q.getValue(), g.getValue()));
    }
}
