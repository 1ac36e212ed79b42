package com.assaabloy.seos.access.domain;

/**
 * Builds a typed object from a tag and value read from the card.
 * @param <T> the object built
 */
public interface Parsable<T extends SeosObject> {
    /**
     * @param seosTag the tag the object is read as
     * @param streamTag the tag found in the stream
     */
    T parse(SeosTag seosTag, SeosTag streamTag, byte[] data);

    /**
     * Lets a reader choose among parsers. Call parse only for input this accepts.
     */
    boolean canParse(SeosTag seosTag, SeosTag streamTag, byte[] data);
}
