/*
 * Memory-quota value of tag DF42's neighbour DF43, kept as read and ranked with
 * RESERVED_TAGS_PRIORITY after OID, keysets and access lists.
 */
package com.assaabloy.seos.access.domain;

/**
 * The memory quota of an ADF. Its value is kept as read.
 */
public final class MemoryQuota extends WritableSeosObjectBase {

    public static final SeosTag TAG = new SeosTag(0xDF43);

    MemoryQuota(byte[] data) {
        super(TAG, data, false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
    }

    static class Parser implements Parsable<MemoryQuota> {
        @Override
        public MemoryQuota parse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return new MemoryQuota(data);
        }

        /**
         * Accepts on seosTag alone; streamTag and data are not examined.
         */
        @Override
        public boolean canParse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return TAG.equals(seosTag);
        }
    }
}
