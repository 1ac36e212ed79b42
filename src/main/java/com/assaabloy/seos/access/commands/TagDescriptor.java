/*
 * Builds the command data bytes that name one SEOS tag. It uses either a tag list (0x5C) or an
 * extended header list (0x4D), whose value nests the tag with caller-supplied data. Both factories
 * encode the bytes once, and the constructor and asBytes copy the array so the stored bytes stay
 * unchanged.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * This class represents a tag descriptor object as defined in ISO7816-4, specifically for the
 * taglist and extended header list.
 */
final class TagDescriptor {

    private static final byte TAGLIST_OBJECT = 0x5C;
    private static final byte EXTENDED_HEADER_LIST_OBJECT = 0x4D;

    private final SeosTag tag;
    private final byte[] getCommandData;

    private TagDescriptor(SeosTag tag, byte[] getCommandData) {
        this.tag = tag;
        this.getCommandData = ArrayUtils.copy(getCommandData);
    }

    static TagDescriptor taglistObject(SeosTag tag) {
        byte[] getCommandData = new FluentOutputStream()
                .write(TAGLIST_OBJECT)
                .writeLength(tag.toBytes().length)
                .write(tag.toBytes())
                .toByteArray();

        return new TagDescriptor(tag, getCommandData);
    }

    static TagDescriptor extendedHeaderList(SeosTag tag, byte[] data) {
        // Nests two TLVs. With a one-byte tag, three data bytes and one-byte lengths, the inner
        // value is 5 bytes and the result is 0x4D, 5, then those 5 bytes.
        byte[] value = new FluentOutputStream()
                .write(tag.toBytes())
                .writeLength(data.length)
                .write(data)
                .toByteArray();

        byte[] headerList = new FluentOutputStream()
                .write(EXTENDED_HEADER_LIST_OBJECT)
                .writeLength(value.length)
                .write(value)
                .toByteArray();

        return new TagDescriptor(tag, headerList);
    }

    final byte[] asBytes() {
        return ArrayUtils.copy(getCommandData);
    }

    final SeosTag tag() {
        return tag;
    }
}
