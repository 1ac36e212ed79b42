/*
 * Keeps the bytes of tag DF42 exactly as read and ranks them with RESERVED_TAGS_PRIORITY, so they
 * follow the OID, keysets and access lists in a request.
 */
package com.assaabloy.seos.access.domain;

/**
 * The last disabled ADF that was accessed. Its value is kept as read.
 */
public final class LastAccessedDisabledAdf extends WritableSeosObjectBase {

    public static final SeosTag TAG = new SeosTag(0xDF42);

    LastAccessedDisabledAdf(byte[] data) {
        super(TAG, data, false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
    }

    /**
     * Selection depends on the seosTag only; whatever the stream tag or data hold, tag DF42 yields
     * this object.
     */
    static class Parser implements Parsable<LastAccessedDisabledAdf> {
        @Override
        public LastAccessedDisabledAdf parse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return new LastAccessedDisabledAdf(data);
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return TAG.equals(seosTag);
        }
    }
}
