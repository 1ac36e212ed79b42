package app.crypto;

public abstract class CipherMode {

    public static final byte MODE_A = 1, MODE_B = 2;

    /**
     * Setting flag always fails with status 3, and so does any mode other than MODE_A or MODE_B;
     * impl is never returned null.
     */
    public static final CipherMode create(byte mode, boolean flag) throws IsoStatusException {
        if (flag) {
            IsoStatusException.throwStatus2((short) 3);
        }
        CipherMode impl = null;
        switch (mode) {
            case MODE_A:
                impl = new CipherModeA();
                break;
            case MODE_B:
                impl = new CipherModeB();
                break;
            default:
                IsoStatusException.throwStatus2((short) 3); // unsupported mode
        }
        return impl;
    }

    public abstract short decrypt(byte[] data, short offset, short length, byte[] output, short size);

    public abstract void encrypt(byte[] data, short offset, short length) throws IsoStatusException;

    public abstract byte getMode();

    public abstract void update(byte[] data, short offset, short length);
}
