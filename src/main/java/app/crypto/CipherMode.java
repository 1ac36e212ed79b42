package app.crypto;

public abstract class CipherMode {

    public static final byte CRC16 = 1, CRC32 = 2;

    /**
     * Setting flag always fails with status 3, and so does any mode other than CRC16 or CRC32;
     * impl is never returned null.
     */
    public static final CipherMode create(byte mode, boolean flag) throws IsoStatusException {
        if (flag) {
            IsoStatusException.throwStatus(IsoStatusException.NO_SUCH_ALGORITHM);
        }
        CipherMode impl = null;
        switch (mode) {
            case CRC16:
                impl = new Crc16Checksum();
                break;
            case CRC32:
                impl = new Crc32Checksum();
                break;
            default:
                IsoStatusException.throwStatus(IsoStatusException.NO_SUCH_ALGORITHM); // unsupported mode
        }
        return impl;
    }

    public abstract short doFinal(byte[] data, short offset, short length, byte[] output, short outputOffset);

    public abstract void init(byte[] data, short offset, short length) throws IsoStatusException;

    public abstract byte getMode();

    public abstract void update(byte[] data, short offset, short length);
}
