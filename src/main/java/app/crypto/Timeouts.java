/*
 * Holds one private long constant, 20,000, named as a timeout.
 */
package app.crypto;

public final class Timeouts {

    private static final long timeout = 20_000;

}
