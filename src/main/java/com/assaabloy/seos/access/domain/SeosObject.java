package com.assaabloy.seos.access.domain;

/**
 * A data object of the card: its tag and its value.
 */
public interface SeosObject {
    SeosTag seosTag();

    /**
     * The value alone, without tag or length. SeosOutputStream adds both.
     */
    byte[] seosData();
}
