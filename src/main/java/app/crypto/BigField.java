package app.crypto;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * One value of a key: a big number held as unsigned big-endian bytes.
 */
public class BigField {

    private byte[] value;

    public void setValue(BigInteger number) {
        byte[] bytes = number.toByteArray();
        // toByteArray adds a leading 00 when the top bit is set; dropping it stores 255 as FF, not
        // 00 FF. Zero stays the single byte 00.
        value = bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    public void setValue(byte[] buffer, short offset, short length) {
        // A range running past the buffer's end is padded with zero bytes.
        value = Arrays.copyOfRange(buffer, offset, offset + length);
    }

    public void setEncoded(byte[] encoded) {
        value = encoded.clone();
    }

    /**
     * Copies the value into buffer at offset.
     * @return the value's length.
     */
    public short getValue(byte[] buffer, short offset) {
        if (value == null) {
            IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
        }
        // The buffer needs room for the whole value from offset on, or this throws.
        System.arraycopy(value, 0, buffer, offset, value.length);
        return (short) value.length;
    }

    public BigInteger getValue() {
        if (value == null) {
            IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
        }
        // Read as unsigned, so FF is 255.
        return new BigInteger(1, value);
    }

    /**
     * @param event when a transient copy would be cleared; the copy is on the heap.
     */
    public byte[] getEncoded(byte event) {
        return value == null ? null : value.clone();
    }

    public boolean isSet() {
        return value != null;
    }

    public void clear() {
        if (value != null) {
            // The held array is zeroed before it is dropped.
            Arrays.fill(value, (byte) 0);
        }
        value = null;
    }
}
