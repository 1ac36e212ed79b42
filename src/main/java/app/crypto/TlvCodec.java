/*
 * Parses and writes BER-TLV headers in byte arrays and runs block-cipher passes over data whose
 * length need not be a whole number of blocks. Every method is static and works on short offsets
 * and lengths. decodeLength, decodeLengthValue and getTotalLength read the same tag and length
 * rules, and malformed headers fail through ProtocolException.throwFailure with 0x6A80.
 */
package app.crypto;

public final class TlvCodec implements Marker {
    public static final short STATUS_WORD = 4218;
    public static final boolean FLAG_FALSE = false;
    public static final boolean FLAG_TRUE = true;
    public static final boolean FLAG_FALSE_2 = false;
    public static final byte MAX_LENGTH_BYTES = 4;
    public static final byte TAG_EXPANSION = 14;
    public static final byte TAG_MARKER = 15;
    public static final short LONG_FORM_THRESHOLD = 128;
    public static final short SW_CHAINING_NOT_SUPPORTED = 26756;
    public static final byte VALUE_13 = 13;
    public static final byte TAG_NUMBER_BER = 18;
    public static final short HIGH_NIBBLE_MASK = 240;
    public static final byte ZERO = 0;
    public static final short TAG_NUMBER_80_MASK = 31;
    public static final short CONSTRUCTED_FLAG = 32;
    public static final short NO_LENGTH = -1;

    /**
     * First length bytes written by writeLength: 0x82 comes before a two-byte length and 0x81
     * before a one-byte length.
     */
    private static final byte BER_MODE_LONG = -126;
    private static final byte BER_MODE_SHORT = -127;

    // Returns the size of the tag and length fields of the TLV at the given offset.
    public static short decodeLength(byte[] data, short offset) {
        short pos = (short) (offset + 1);
        short tag = data[offset];
        int tagSize = 1;
        // Low five bits all set mean a two-byte tag, whose second byte must have its top bit
        // clear.
        if ((tag & 0x1f) == 31) {
            if (data[pos++] < 0) {
                ProtocolException.throwFailure((short) 0x6A80);
            }
            tagSize = 2;
        }
        byte first = data[pos];
        if (first >= 0) {
            return (short) (tagSize + 1);
        }
        // Long form adds the count of length bytes that follow: tag 5F 20 with length 81 C8 gives
        // 2 + 1 + 1 = 4.
        return (short) (tagSize + 1 + (first & 0x7f));
    }

    // Returns the value of the length field of the TLV at the given offset, or -1 for an indefinite length.
    public static short decodeLengthValue(byte[] data, short offset) {
        short pos = (short) (offset + 1);
        if ((data[offset] & 0x1f) == 31) {
            if (data[pos++] < 0) {
                ProtocolException.throwFailure((short) 0x6A80);
            }
        }
        short next = (short) (pos + 1);
        short first = data[pos];
        if (first >= 0) {
            return first;
        }
        // 81 C8 reads the next byte unsigned and gives 200, while a bare 80 is the indefinite form
        // and gives -1.
        short count = (short) (first & 0x7f);
        if (count == 1) {
            return (short) (data[next] & 0xff);
        }
        if (count == 0) {
            return -1;
        }
        if (count > MAX_LENGTH_BYTES) {
            ProtocolException.throwFailure((short) 0x6A80);
        }
        // Three or four length bytes pass only if the extra leading bytes are zero, so the value
        // fits the final two bytes; 82 01 00 gives 256.
        for (; count > 2; count--) {
            if (data[next++] != 0) {
                ProtocolException.throwFailure((short) 0x6A80);
            }
        }
        return ByteUtil.readShort(data, next);
    }

    public static short getTagNumber(byte[] data, short offset) {
        short tag = (short) (data[offset] & 0xff);
        if ((tag & 0x1f) != 31) {
            return tag;
        }
        return ByteUtil.readShort(data, offset);
    }

    // Checks the constructed bit of a one- or two-byte tag.
    public static boolean isConstructed(short tag) {
        // A two-byte tag keeps the constructed bit in its first byte, hence 0x2000: 7F 49 is
        // constructed and 5F 20 is not.
        int highByte = tag & ~0xff;
        int flag;
        if (highByte == 0) {
            flag = CONSTRUCTED_FLAG;
        } else {
            flag = 8192;
        }
        return (tag & flag) != 0;
    }

    // Returns the total size (tag, length and value) of the TLV at the given offset.
    public static short getTotalLength(byte[] data, short offset) {
        short pos = (short) (offset + 1);
        short tag = data[offset];
        int tagSize = 1;
        if ((tag & 0x1f) == 31) {
            pos++;
            tagSize = 2;
        }
        short next = (short) (pos + 1);
        short first = data[pos];
        if (first >= 0) {
            return (short) (tagSize + 1 + first);
        }
        short count = (short) (first & 0x7f);
        if (count == 1) {
            return (short) (tagSize + 2 + (data[next] & 0xff));
        }
        // An indefinite length has no size, so it fails here.
        if (count == 0 || count > MAX_LENGTH_BYTES) {
            ProtocolException.throwFailure((short) 0x6A80);
        }
        // With a one-byte tag and 82 01 00: headerSize 1 + 2 = 3, plus the first length byte and
        // 256, giving 260.
        int headerSize = tagSize + count;
        for (; count > 2; count--) {
            if (data[next++] != 0) {
                ProtocolException.throwFailure((short) 0x6A80);
            }
        }
        return (short) (headerSize + 1 + ByteUtil.readShort(data, next));
    }

    public static short transformBlocks(BlockCipher blockCipher, short blockSize, byte[] data, short offset, short length, byte[] buffer, short bufferOffset) {
        // The mask test assumes blockSize is a power of two; whole blocks are processed in place
        // and the cipher's count returned.
        if ((length & (short) (blockSize - 1)) == 0) {
            return blockCipher.processBlocks(data, offset, length, data, offset);
        }
        // Otherwise the tail holds the partial block plus one full block: blockSize 16 and length
        // 40 give head 32 - 16 = 16 and tail 24.
        short headLength = (short) ((short) (length & (short) ~(short) (blockSize - 1)) - blockSize);
        short tailLength = (short) (length - headLength);
        short processRemainder = blockCipher.processRemainder(data, offset, headLength, data, offset);
        ByteUtil.fillBytes(buffer, ByteUtil.xorInto(data, (short) (offset + headLength), buffer, bufferOffset, tailLength), blockSize, (byte) 0);
        // buffer is processed as 2 * blockSize bytes, so it needs that much room from
        // bufferOffset.
        ByteUtil.xorInto(buffer, (short) (bufferOffset + blockCipher.processBlocks(buffer, bufferOffset, (short) (2 * blockSize), buffer, bufferOffset) - blockSize), data, ByteUtil.xorInto(buffer, bufferOffset, data, (short) (offset + processRemainder), (short) (headLength - processRemainder + tailLength - blockSize)), blockSize);
        return length;
    }

    public static short transformTail(BlockCipher blockCipher, short blockSize, byte[] src, short srcOff, byte[] dst, short dstOff, short len) {
        try {
            // src is XORed into dst first, so all later steps work on dst alone.
            ByteUtil.xorInto(src, srcOff, dst, dstOff, len);
            short remaining = (short) (len & blockSize - 1);
            if (remaining == 0) {
                blockCipher.processBlocks(dst, dstOff, len, dst, dstOff);
                return len;
            }
            // With blockSize 16 and len 40: remaining 8, lastBlock 16, lastBlockStart dstOff + 24,
            // shiftedStart dstOff + 32, the partial block's start.
            short lastBlock = (short) ((short) (len & (short) ~(short) (blockSize - 1)) - blockSize);
            int end = dstOff + len;
            short lastBlockStart = (short) (end - blockSize);
            short shiftedStart = (short) (lastBlockStart + blockSize - remaining);
            ByteUtil.xorInto(dst, lastBlockStart, dst, shiftedStart, blockSize);
            // This block ends at dstOff + 48, past len by blockSize - remaining, so dst needs that
            // room.
            blockCipher.processBlocks(dst, shiftedStart, blockSize, dst, shiftedStart);
            short prevBlockStart = (short) (dstOff + lastBlock);
            ByteUtil.xorInto(dst, xorBytes(dst, prevBlockStart, dst, shiftedStart, dst, shiftedStart, remaining), dst, (short) (dstOff + lastBlock + remaining), (short) (blockSize - remaining));
            // Processes the first lastBlock + blockSize bytes, 32 in the example.
            blockCipher.processBlocks(dst, dstOff, (short) (lastBlock + blockSize), dst, dstOff);
            return len;
        } catch (Throwable undeclared) {
            // Any throwable is rethrown unchanged through sneakyThrow instead of wrapped.
            throw sneakyThrow(undeclared);
        }
    }

    public static short xorBytes(byte[] arrayA, short offsetA, byte[] arrayB, short offsetB, byte[] arrayC, short offsetC, short length) {
        // Sets arrayC[offsetC + i] to arrayA[offsetA + i] ^ arrayB[offsetB + i] and returns the
        // offset after the last byte written; a length of zero or less writes nothing.
        short index = length;
        while (index > 0) {
            index--;
            short target = offsetC;
            offsetC++;
            short sourceA = offsetA;
            offsetA++;
            byte value = arrayA[sourceA];
            short sourceB = offsetB;
            offsetB++;
            arrayC[target] = (byte) (value ^ arrayB[sourceB]);
        }
        return offsetC;
    }

    // Writes a tag followed by a BER-encoded length and returns the offset after them.
    public static short writeLength(byte[] buffer, short offset, short tag, short length) {
        short pos;
        if ((tag & ~0xff) != 0) {
            pos = ByteUtil.writeShort(buffer, offset, tag);
        } else {
            pos = (short) (offset + 1);
            buffer[offset] = (byte) tag;
        }
        // 0 to 127 takes one byte, 128 to 255 takes 81 plus a byte, and anything else, negatives
        // included, takes 82 plus two bytes: tag 5F20 with length 200 writes 5F 20 81 C8.
        if (length >= 0 && length <= 255) {
            if (length < LONG_FORM_THRESHOLD) {
                buffer[pos] = (byte) length;
                return (short) (pos + 1);
            }
            short next = (short) (pos + 1);
            buffer[pos] = BER_MODE_SHORT;
            buffer[next] = (byte) length;
            return (short) (next + 1);
        }
        short next = (short) (pos + 1);
        buffer[pos] = BER_MODE_LONG;
        return ByteUtil.writeShort(buffer, next, length);
    }

    public static boolean isLessThan(short first, short second) {
        if (first < second) {
            return true;
        }
        return false;
    }

    public static short getStatusWord() {
        return STATUS_WORD;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        // The unchecked cast lets any Throwable leave a method that declares none, keeping its
        // type.
        throw (T) th;
    }
}
