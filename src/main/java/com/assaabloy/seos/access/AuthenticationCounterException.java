package com.assaabloy.seos.access;

/**
 * The card refused a script's pseudo-random authentication because it expects a higher counter.
 */
public class AuthenticationCounterException extends SessionException {

    private final int expectedCounter;

    public AuthenticationCounterException(int expectedCounter) {
        // Always in the AUTHENTICATION phase; the expected counter also appears in the message.
        super(Phase.AUTHENTICATION, "Card expects counter " + expectedCounter);
        this.expectedCounter = expectedCounter;
    }

    public int expectedCounter() {
        return expectedCounter;
    }
}
