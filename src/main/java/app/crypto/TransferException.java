package app.crypto;

/**
 * Raised by ApduHandler when an APDU transfer step is taken out of order or with bad bounds.
 */
public class TransferException extends CardStatusException {

    public TransferException(short reason) {
        super(reason);
    }

    /**
     * Never returns normally; callers must still handle TransferException from its throws clause.
     */
    public static void raise(short reason) throws TransferException {
        throw new TransferException(reason);
    }
}
