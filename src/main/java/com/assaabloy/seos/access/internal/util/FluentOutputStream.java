package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer whose writes chain. Lengths are written BER-style, in the short form where it
 * fits or in a given number of bytes.
 */
public class FluentOutputStream {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte[] data) {
        out.write(data, 0, data.length);
        return this;
    }

    public FluentOutputStream write(byte[] data, int offset, int length) {
        out.write(data, offset, length);
        return this;
    }

    /**
     * Only the low eight bits are written, so write(0x181) emits 0x81.
     */
    public FluentOutputStream write(int value) {
        out.write(value);
        return this;
    }

    public FluentOutputStream write(byte value) {
        return write((int) value);
    }

    public FluentOutputStream writeLength(int length) {
        if (length < 0x80) {
            return write(length);
        }
        // Longer lengths use as many bytes as the value needs: 0x90 gives 81 90, and 0x0123 gives
        // 82 01 23.
        return writeLength(length, length < 0x100 ? 1 : length < 0x10000 ? 2 : 3);
    }

    /**
     * Writes a BER long-form length in size bytes.
     */
    public FluentOutputStream writeLength(int length, int size) {
        // The first byte is 0x80 plus the count of length bytes that follow.
        write(0x80 | size);
        for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
            // Bytes go most significant first. write keeps only the low byte of each shifted
            // value.
            write(length >> shift);
        }
        return this;
    }

    public int size() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
