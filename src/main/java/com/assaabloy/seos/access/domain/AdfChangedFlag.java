/*
 * Stores, under a fixed tag, a one-byte flag that says whether the ADF has changed. Parser turns
 * that byte back into the flag.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.DataValidator;

public final class AdfChangedFlag extends WritableSeosObjectBase {

    public static final SeosTag ADF_CHANGED_FLAG = new SeosTag(57161);
    private boolean changed;

    /**
     * Constructs a new (un-initialized) {@code AdfChangedFlag} object.
     */
    public AdfChangedFlag() {
        this(false);
    }

    /**
     * Constructs a new {@code AdfChangedFlag} object with the specified flag state.
     *
     * @param changed the flag state
     */
    AdfChangedFlag(boolean changed) {
        // RESERVED_TAGS_PRIORITY decides where Adf's comparator orders this object relative to the
        // others.
        super(ADF_CHANGED_FLAG, booleanToBytes(changed), false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    private static byte[] booleanToBytes(final boolean changed) {
        // True is written as 0xFF and false as a single zero byte, because new byte[1] starts
        // zeroed.
        return changed ? new byte[] { (byte) 0xFF } : new byte[1];
    }

    static class Parser implements Parsable<AdfChangedFlag> {
        @Override
        public AdfChangedFlag parse(final SeosTag seosTag, final SeosTag parentTag, final byte[] seosData) {
            // Checks the data against a length of one byte before index 0 is read.
            DataValidator.length(seosData, 1, "Data");
            // Any nonzero byte counts as changed, so 0x01 reads the same as 0xFF.
            return new AdfChangedFlag(seosData[0] == 0 ? false : true);
        }
        
        @Override
        public boolean canParse(SeosTag seosTag, SeosTag parentTag, byte[] seosData) {
            return seosTag.equals(AdfChangedFlag.ADF_CHANGED_FLAG);
        }
    }
}
