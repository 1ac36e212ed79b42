/*
 * Wraps the ADF diversifier bytes under tag CF; unlike its sibling objects it has a public
 * constructor, and a SelectionResult carries one after SELECT.
 */
package com.assaabloy.seos.access.domain;

/**
 * The ADF's diversifier, from which the card's per-ADF keys are diversified.
 */
public final class Diversifier extends WritableSeosObjectBase {

    public static final SeosTag DIVERSIFIER_TAG = new SeosTag(0xCF);

    public Diversifier(byte[] data) {
        super(DIVERSIFIER_TAG, data, false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
    }

    static class Parser implements Parsable<Diversifier> {
        @Override
        public Diversifier parse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return new Diversifier(data);
        }

        /**
         * Matches on seosTag alone, so tag CF is claimed whatever the stream tag or data hold.
         */
        @Override
        public boolean canParse(SeosTag seosTag, SeosTag streamTag, byte[] data) {
            return DIVERSIFIER_TAG.equals(seosTag);
        }
    }
}
