package app.crypto;

/**
 * getKey builds a new 16-byte array on every call, and clearKey does nothing.
 */
public class ZeroBlock extends AbstractAesCbcCipher {

    @Override
    public byte[] getKey() {
        return new byte[16];
    }

    @Override
    public void clearKey() {
    }
}
