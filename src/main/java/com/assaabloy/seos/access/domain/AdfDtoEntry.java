/*
 * Represents one entry of a serialized ADF. A keyset entry's value holds its flags and its list
 * holds its protected keys; a data entry has a value and no keys. Instances come from the two
 * static factories, and the tag is stored as a plain int and rebuilt as a SeosTag on each read.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * One object of a serialized ADF: a keyset (its flags and protected keys) or plain data.
 */
public class AdfDtoEntry {

    public enum Type {
        KEYSET, DATA
    }

    private Type type;
    private int tag;
    private byte[] value;
    private List<AdfKeysetProtectedKey> keys = new ArrayList<>();

    /**
     * Leaves keys as an empty list and the other fields unset.
     */
    private AdfDtoEntry() {
    }

    private AdfDtoEntry(Type type, SeosTag tag, byte[] value, List<AdfKeysetProtectedKey> keys) {
        this.type = type;
        this.tag = tag.tag();
        this.value = ArrayUtils.copy(value);
        // The caller's list is copied into a new ArrayList, so later changes to it do not reach
        // the entry.
        this.keys = new ArrayList<>(keys);
    }

    static AdfDtoEntry keyset(SeosTag tag, byte[] flags, List<AdfKeysetProtectedKey> keys) {
        return new AdfDtoEntry(Type.KEYSET, tag, flags, keys);
    }

    static AdfDtoEntry data(SeosTag tag, byte[] value) {
        return new AdfDtoEntry(Type.DATA, tag, value, new ArrayList<AdfKeysetProtectedKey>());
    }

    public Type getType() {
        return type;
    }

    public List<AdfKeysetProtectedKey> getKeys() {
        // Returns the stored list itself, so changes made to it change the entry.
        return keys;
    }

    public byte[] getValue() {
        return ArrayUtils.copy(value);
    }

    public SeosTag seosTag() {
        return new SeosTag(tag);
    }
}
