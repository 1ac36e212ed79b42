/*
 * Computes a CRC-32 one byte at a time and keeps the running register between update calls, so
 * data can arrive in pieces. doFinal folds in the last piece, writes the complement and resets the
 * register to all ones for the next message.
 */
package app.crypto;

/**
 * ISO 3309 CRC-32 (reflected polynomial 0xEDB88320, register starting at 0xFFFFFFFF, result
 * complemented), written big-endian in four bytes.
 */
public class Crc32Checksum extends CipherMode {

    private static final int INITIAL = 0xFFFFFFFF;
    private int register = INITIAL;

    @Override
    public short doFinal(byte[] data, short offset, short length, byte[] output, short outputOffset) {
        update(data, offset, length);
        // No mask is needed because the register uses all 32 bits of the int.
        int crc = ~register;
        register = INITIAL;
        for (int i = 0; i < 4; i++) {
            // Shifts of 24, 16, 8 and 0 write the most significant byte first.
            output[outputOffset + i] = (byte) (crc >>> (24 - 8 * i));
        }
        return 4;
    }

    /**
     * Sets the register from four bytes.
     */
    @Override
    public void init(byte[] data, short offset, short length) throws IsoStatusException {
        if (length != 4) IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
        // The register is cleared so the four shifts build the value from zero. Bytes 01 02 03 04
        // give 0x01020304, and any length other than 4 is refused above.
        register = 0;
        for (int i = 0; i < 4; i++) {
            register = (register << 8) | (data[offset + i] & 0xFF);
        }
    }

    @Override
    public byte getMode() {
        return CRC32;
    }

    @Override
    public void update(byte[] data, short offset, short length) {
        for (int i = offset; i < offset + length; i++) {
            register ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // The shift must be unsigned (>>>). A signed shift would copy the top bit back in
                // whenever it is set, as it is in the starting value 0xFFFFFFFF.
                register = (register & 1) != 0 ? (register >>> 1) ^ 0xEDB88320 : register >>> 1;
            }
        }
    }
}
