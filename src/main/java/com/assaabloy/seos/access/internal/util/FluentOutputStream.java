package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer whose writes chain. Lengths are written BER-style, or in a fixed number of
 * big-endian bytes.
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

    public FluentOutputStream write(int value) {
        out.write(value);
        return this;
    }

    public FluentOutputStream writeLength(int length) {
        if (length < 0x80) {
            return write(length);
        }
        int size = length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
        write(0x80 | size);
        return writeLength(length, size);
    }

    public FluentOutputStream writeLength(int length, int size) {
        for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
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
