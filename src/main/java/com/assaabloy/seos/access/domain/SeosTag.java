package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * A BER tag of one or two bytes, held as its numeric value (0x06, 0xDF47, …).
 */
public final class SeosTag {

    /**
     * The 0x20 bit of a tag's first byte marks a constructed encoding.
     */
    private static final int CONSTRUCTED = 0x20;

    private final int tag;

    public SeosTag(int tag) {
        this.tag = tag;
    }

    public int tag() {
        return tag;
    }

    /**
     * @return the tag number: the low five bits of a one-byte tag, the low seven bits of the
     * second byte of a two-byte tag.
     */
    public int tagNumber() {
        // A two-byte tag keeps the low seven bits of its second byte: 0xDF47 gives 0x47, and 0x06
        // gives 0x06.
        return tag > 0xFF ? tag & 0x7F : tag & 0x1F;
    }

    public byte[] toBytes() {
        return tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
    }

    /**
     * @return the tag's bytes with the constructed bit of the first byte cleared.
     */
    public byte[] tagDataClearedConstructed() {
        byte[] bytes = toBytes();
        // toBytes builds a fresh array, so clearing the bit here leaves this tag unchanged.
        bytes[0] &= (byte) ~CONSTRUCTED;
        return bytes;
    }

    /**
     * @return the tag's value with the constructed bit of its first byte cleared.
     */
    public int tagClearConstructed() {
        // The shifted mask clears bit 0x2000 of a two-byte tag, so 0x7F49 becomes 0x5F49.
        return tag > 0xFF ? tag & ~(CONSTRUCTED << 8) : tag & ~CONSTRUCTED;
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SeosTag && ((SeosTag) other).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
