/*
 * Holds the value stored under tag 53 unchanged, ranked with RESERVED_TAGS_PRIORITY so it comes
 * after the OID, keysets and access lists in a request.
 */
package com.assaabloy.seos.access.domain;

/**
 * A discretionary data object. Its value is kept as read.
 */
public final class DataObject extends WritableSeosObjectBase {

    public static final SeosTag TAG = new SeosTag(0x53);

    DataObject(byte[] data) {
        super(TAG, data, false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
    }

    /**
     * Claims an object only by its seosTag; streamTag and data are ignored, and the bytes become
     * the value as given.
     */
    static class Parser implements Parsable<DataObject> {
        @Override
        public DataObject parse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return new DataObject(data);
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return TAG.equals(seosTag);
        }
    }
}
