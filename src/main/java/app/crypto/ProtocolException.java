/*
 * Card status exception for protocol failures, and throwFailure always throws it.
 */
package app.crypto;

public class ProtocolException extends CardStatusException {

    public ProtocolException(short status) {
        super(status);
    }

    public static void throwFailure(short code) throws ProtocolException {
        throw new ProtocolException(code);
    }
}
