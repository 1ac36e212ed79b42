/*
 * Holds its own copy of 5 to 16 bytes and compares or copies it against caller buffers at given
 * offsets. The constructor enforces the length range, which sameHeader relies on when it compares
 * the first five bytes. equals and hashCode both use the full byte content.
 */
package app.crypto;

public class FixedBytes {
	public byte[] data;
    
    public FixedBytes(byte[] bytes, short offset, byte length) throws SystemStatusException, NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
        // Lengths outside 5..16 are rejected with system status 1.
        if (length < 5 || length > 16) {
            SystemStatusException.throwSystemStatus((short) 1);
        }
		data = new byte[length];
		ByteUtil.copyBytes(bytes, offset, data, (short) 0, (short) length);
    }

    public final byte copyInto(byte[] target, short targetStart) throws NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
        ByteUtil.copyBytes(data, (short) 0, target, targetStart, (short) data.length);
		return (byte)data.length;
    }

    @Override
    public final boolean equals(Object other)  throws SecurityException {
        if (other == null) {
            return false;
        }
        if (!(other instanceof FixedBytes) || ((FixedBytes) other).data.length != data.length) {
            return false;
        }
        return ByteUtil.compareArrays(((FixedBytes) other).data, (short) 0, data, (short) 0, (short) data.length) == 0;
    }

    @Override
    public final int hashCode() {
        return java.util.Arrays.hashCode(data);
    }

    public final boolean matches(byte[] buffer, short offset, byte length) throws ArrayIndexOutOfBoundsException, SecurityException {
        // Requires the exact stored length. hasPrefix accepts any length up to it, so 3 matching
        // leading bytes pass hasPrefix but not matches.
        return length == data.length && ByteUtil.compareArrays(buffer, offset, data, (short) 0, (short) length) == 0;
    }

    public final boolean hasPrefix(byte[] buffer, short offset, byte length) throws ArrayIndexOutOfBoundsException, SecurityException {
        if (length > data.length) {
            return false;
        }
        return ByteUtil.compareArrays(buffer, offset, data, (short) 0, (short) length) == 0;
    }

    public final boolean sameHeader(FixedBytes target)  throws SecurityException {
        if (target == null) {
            return false;
        }
        // Five is the minimum length the constructor admits, so both arrays hold at least this
        // many bytes.
        return ByteUtil.compareArrays(data, (short) 0, target.data, (short) 0, (short) 5) == 0;
    }

    public final byte copyRange(short sourceOffset, byte[] target, short targetOffset, byte length) throws NullPointerException, ArrayIndexOutOfBoundsException, SecurityException  {
		// A length of zero copies everything from sourceOffset to the end
		short byteCount = length == 0 ? (short) (data.length - sourceOffset) : (short) length;
		// Example: with 10 stored bytes, sourceOffset 4 and length 0, this copies 6 bytes and
		// returns 6.
		ByteUtil.copyBytes(data, sourceOffset, target, targetOffset, byteCount);
		return (byte) byteCount;
    }
}
