/*
 * Keeps the endpoint-parameter bytes of tag FF41 unchanged and ranks them with
 * RESERVED_TAGS_PRIORITY, after the OID, keysets and access lists.
 */
package com.assaabloy.seos.access.domain;

/**
 * The parameters of the card endpoint. Its value is kept as read.
 */
public final class EndpointParameters extends WritableSeosObjectBase {

    public static final SeosTag TAG = new SeosTag(0xFF41);

    EndpointParameters(byte[] data) {
        super(TAG, data, false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
    }

    /**
     * Turns any object read as tag FF41 into this type; the stream tag and the bytes play no part
     * in the decision.
     */
    static class Parser implements Parsable<EndpointParameters> {
        @Override
        public EndpointParameters parse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return new EndpointParameters(data);
        }

        @Override
        public boolean canParse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return TAG.equals(seosTag);
        }
    }
}
