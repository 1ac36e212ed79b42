package app.crypto;

/**
 * Receives one response packet together with its status and result; status and result are boxed,
 * so they may be null.
 */
public interface ApduResponseCallback {

    /**
     * Handles a response packet.
     *
     * @param data   response packet data
     * @param status response status
     * @param result response result
     */
    void handle(final byte[] data, final Short status, final Byte result);
}
