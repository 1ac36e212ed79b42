package app.crypto;

import org.bouncycastle.crypto.CipherParameters;

/**
 * Base of the card runtime's key objects: the key's size in bits and its type byte.
 */
public abstract class ParameterBase implements StateQuery, KeyParametersHolder {

    /**
     * Size in bits, so keys up to 32767 bits fit in the short.
     */
    public short fieldSize;
    public byte fieldType;

    public abstract void reset();

    public abstract void setKeyParameters(CipherParameters key);

    @Override
    public void clearKey() {
        // Clearing a key means reset; each subclass decides what that empties.
        reset();
    }

    @Override
    public short getSize() {
        return fieldSize;
    }

    @Override
    public byte getType() {
        return fieldType;
    }
}
