package app.crypto;

/**
 * The card runtime was given an AID or install data of a length it cannot use.
 */
public class KeyLengthException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public KeyLengthException(String message) {
        super(message);
    }
}
