package com.assaabloy.seos.access.domain;

/**
 * A data object that can be written to the card, in its place within an ADF.
 */
public interface WritableSeosObject extends SeosObject {
    /**
     * @return whether the object is written even when its value is empty.
     */
    boolean writeEmpty();

    AmrObjectPriority amrObjectPriority();

    /**
     * Encoding of this object as a TLV.
     */
    byte[] tlvEncode();
}
