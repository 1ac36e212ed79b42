/*
 * Throws NullPointerException with the caller's message when the value is null, and otherwise
 * returns.
 */
package app.crypto;

public final class Checks {

    private Checks() {
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
