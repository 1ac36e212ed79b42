package com.assaabloy.seos.access.util;

/**
 * The card expects another counter for a pseudo-random authentication.
 */
public class InvalidCounterException extends SeosException {

    /**
     * The counter the card asked for is kept for the caller to read, and the message shows it too.
     */
    private final int expectedCounter;

    public InvalidCounterException(int expectedCounter) {
        super("Card expects counter " + expectedCounter);
        this.expectedCounter = expectedCounter;
    }

    public int expectedCounter() {
        return expectedCounter;
    }
}
