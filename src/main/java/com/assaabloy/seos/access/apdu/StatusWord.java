/*
 * Keeps the status as one 16-bit int, with SW1 in the high byte and SW2 in the low byte. Equality
 * and hashing go by that value, so a parsed 9000 equals NO_ERROR.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * The two status bytes that end a card's response.
 */
public final class StatusWord {

    public static final StatusWord NO_ERROR = new StatusWord(0x9000);
    public static final StatusWord WRONG_LENGTH = new StatusWord(0x6700);
    public static final StatusWord FILE_NOT_FOUND = new StatusWord(0x6A82);
    public static final StatusWord UNKNOWN = new StatusWord(0x6F00);

    private final int value;

    public StatusWord(int value) {
        // Masking to 16 bits makes new StatusWord(0x19000) equal to 0x9000.
        this.value = value & 0xFFFF;
    }

    public static StatusWord parse(byte[] bytes) {
        if (bytes.length != 2) {
            throw new IllegalArgumentException("A status word has two bytes, not " + bytes.length);
        }
        // Each byte is masked before shifting so that 0x90 does not sign-extend; {0x90, 0x00}
        // gives 0x9000.
        return new StatusWord(((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    public int sw1() {
        // value never exceeds 0xFFFF, so the shift alone yields SW1.
        return value >> 8;
    }

    public int sw2() {
        return value & 0xFF;
    }

    public byte[] toBytes() {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StatusWord && ((StatusWord) other).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
