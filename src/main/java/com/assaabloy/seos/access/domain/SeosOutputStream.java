package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * Writes objects as tag, BER length and value; an empty object is left out unless it asks to be
 * written.
 */
public class SeosOutputStream {

    private final FluentOutputStream out = new FluentOutputStream();

    public void writeSeosObject(WritableSeosObject object) {
        byte[] data = object.seosData();
        // An empty value is dropped entirely, tag included, unless writeEmpty is true.
        if (data.length == 0 && !object.writeEmpty()) {
            return;
        }
        out.write(object.seosTag().toBytes()).writeLength(data.length).write(data);
    }

    /**
     * Counts every byte written so far, including tags and lengths.
     */
    public int size() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
