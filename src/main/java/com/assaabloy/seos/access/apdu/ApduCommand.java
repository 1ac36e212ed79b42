/*
 * A command is either built from header bytes, optional data and an optional Le, or parsed from
 * bytes, and toBytes serializes it back. The header is fixed once constructed, but setData can
 * replace the data, and copyWithoutData derives chained or secured variants of the same header.
 * Data is copied both in and out, so callers never share the internal array.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import java.util.Arrays;

/**
 * A command APDU in short form: CLA INS P1 P2, then Lc and data, then Le when expected.
 * CLA bit 0x10 marks a chained command, bits 0x0C secure messaging.
 */
public final class ApduCommand {

    private static final int CHAINED = 0x10;
    private static final int SECURE_MESSAGING = 0x0C;
    private static final int INS_SELECT = 0xA4;
    private static final int P1_SELECT_BY_AID = 0x04;

    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private byte[] data;
    /**
     * Null means no Le byte at all; 0 is sent as 0x00, which in short form asks for up to 256
     * bytes.
     */
    private final Integer le;

    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data, Integer le) {
        // Each int is cut to its low byte, so 0x180 becomes 0x80.
        this.cla = (byte) cla;
        this.ins = (byte) ins;
        this.p1 = (byte) p1;
        this.p2 = (byte) p2;
        this.data = data == null ? new byte[0] : ArrayUtils.copy(data);
        this.le = le;
    }

    public static ApduCommand parse(byte[] apdu) {
        // Examples: 00A40400 has no body; 00C0000010 has Le 0x10 only; 00A4040002AABB00 has Lc 2,
        // data AABB and Le 0.
        if (apdu.length < 4) {
            throw new IllegalArgumentException("A command APDU has at least four bytes");
        }
        byte[] body = Arrays.copyOfRange(apdu, 4, apdu.length);
        byte[] data = new byte[0];
        Integer le = null;
        // A single body byte is Le. A longer body starts with Lc, the one byte after the data is
        // taken as Le, and any bytes after that are ignored.
        if (body.length == 1) {
            le = body[0] & 0xFF;
        } else if (body.length > 1) {
            int lc = body[0] & 0xFF;
            if (body.length < 1 + lc) {
                throw new IllegalArgumentException("APDU shorter than its Lc");
            }
            data = Arrays.copyOfRange(body, 1, 1 + lc);
            if (body.length > 1 + lc) {
                le = body[1 + lc] & 0xFF;
            }
        }
        return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], data, le);
    }

    public byte[] getData() {
        return ArrayUtils.copy(data);
    }

    public void setData(byte[] data) {
        this.data = ArrayUtils.copy(data);
    }

    public byte[] getHeader() {
        return new byte[]{cla, ins, p1, p2};
    }

    public boolean isChained() {
        return (cla & CHAINED) != 0;
    }

    public boolean usesSecureMessaging() {
        return (cla & SECURE_MESSAGING) != 0;
    }

    public boolean isSelectAid() {
        // P1 is a signed byte, but 0x04 compares the same either way, whereas INS has to be masked
        // to match 0xA4.
        return (ins & 0xFF) == INS_SELECT && p1 == P1_SELECT_BY_AID;
    }

    /**
     * @return a command with this header, the given secure messaging and chaining bits, and no
     * data.
     */
    public ApduCommand copyWithoutData(boolean secureMessaging, boolean chained) {
        // Both flags are cleared before being set, so the copy carries exactly the bits asked for:
        // CLA 0x1C with (false, false) gives 0x00.
        int newCla = cla & ~(CHAINED | SECURE_MESSAGING);
        if (secureMessaging) {
            newCla |= SECURE_MESSAGING;
        }
        if (chained) {
            newCla |= CHAINED;
        }
        return new ApduCommand(newCla, ins, p1, p2, null, le);
    }

    public byte[] toBytes() {
        FluentOutputStream out = new FluentOutputStream().write(getHeader());
        // Empty data sends neither Lc nor data.
        if (data.length > 0) {
            out.write(data.length).write(data);
        }
        // Le 0 still adds a 0x00 byte; only null leaves Le out.
        if (le != null) {
            out.write(le);
        }
        return out.toByteArray();
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
