/*
 * Computes a CRC-16 one byte at a time and keeps the running register between update calls, so
 * data can arrive in pieces. doFinal folds in the last piece, writes the complement and resets the
 * register for the next message.
 */
package app.crypto;

/**
 * ISO 3309 CRC-16 (reflected polynomial 0x8408, register starting at 0xFFFF, result
 * complemented), written big-endian in two bytes.
 */
public class Crc16Checksum extends CipherMode {

    private static final int INITIAL = 0xFFFF;
    private int register = INITIAL;

    @Override
    public short doFinal(byte[] data, short offset, short length, byte[] output, short outputOffset) {
        update(data, offset, length);
        // The int register holds only 16 bits of state, but ~ also sets the upper 16 bits. The
        // mask drops them before the two bytes are written.
        int crc = ~register & 0xFFFF;
        // Resetting here lets the next message start from 0xFFFF without a call to init.
        register = INITIAL;
        output[outputOffset] = (byte) (crc >> 8);
        output[outputOffset + 1] = (byte) crc;
        return 2;
    }

    /**
     * Sets the register from two bytes.
     */
    @Override
    public void init(byte[] data, short offset, short length) throws IsoStatusException {
        // Any length other than 2 is refused with ILLEGAL_VALUE before the register changes. Bytes
        // 12 34 set the register to 0x1234.
        if (length != 2) IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
        register = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    @Override
    public byte getMode() {
        return CRC16;
    }

    @Override
    public void update(byte[] data, short offset, short length) {
        for (int i = offset; i < offset + length; i++) {
            // In this reflected form each byte enters at the low end and the register shifts
            // right, so bits go in least significant first.
            register ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                register = (register & 1) != 0 ? (register >>> 1) ^ 0x8408 : register >>> 1;
            }
        }
    }
}
