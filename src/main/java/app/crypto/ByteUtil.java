package app.crypto;

/**
 * Byte-array helpers of the card runtime: copy, compare, fill, XOR and big-endian shorts.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * Returns the offset in dest just past the copy so calls chain; destOff 4 and length 3 give 7.
     * The sum is cast to short, so a position past 32767 wraps negative.
     */
    public static short copyBytes(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        System.arraycopy(src, srcOff, dest, destOff, length);
        return (short) (destOff + length);
    }

    /**
     * @return 0 when the ranges are equal, -1 when the first differing byte of src is smaller
     * (unsigned), else 1.
     */
    public static byte compareArrays(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        // Bytes compare unsigned, so 0x80 ranks above 0x7F; a length of 0 returns 0.
        for (int i = 0; i < length; i++) {
            int a = src[srcOff + i] & 0xFF;
            int b = dest[destOff + i] & 0xFF;
            if (a != b) {
                return (byte) (a < b ? -1 : 1);
            }
        }
        return 0;
    }

    /**
     * Returns offset + length, the position just past the fill.
     */
    public static short fillBytes(byte[] buffer, short offset, short length, byte value) {
        java.util.Arrays.fill(buffer, offset, offset + length, value);
        return (short) (offset + length);
    }

    public static short writeShort(byte[] buffer, short offset, short value) {
        // Big-endian: 0x1234 is written as 0x12 then 0x34.
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
        return (short) (offset + 2);
    }

    public static short readShort(byte[] buffer, short offset) {
        // Each byte is masked before shifting so a high byte does not sign-extend; bytes FF FE
        // read back as -2.
        return (short) (((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF));
    }

    /**
     * XORs length bytes of src into dest.
     * @return the offset in dest just past the range.
     */
    public static short xorInto(byte[] src, short srcOff, byte[] dest, short destOff, short length) {
        for (int i = 0; i < length; i++) {
            dest[destOff + i] ^= src[srcOff + i];
        }
        return (short) (destOff + length);
    }
}
