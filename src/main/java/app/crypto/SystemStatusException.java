package app.crypto;

/**
 * Raised by the card runtime for an illegal value or unavailable resource.
 */
public class SystemStatusException extends CardStatusException {

    public SystemStatusException(short reason) {
        super(reason);
    }

    /**
     * Always throws; because it is declared void, callers still need their own return after it.
     */
    public static void throwSystemStatus(short reason) throws SystemStatusException {
        throw new SystemStatusException(reason);
    }
}
