package app.crypto;

/**
 * An elliptic-curve private key: its secret scalar.
 */
public interface ECKeyOperations extends Endpoint, Channel {
    /**
     * Like the DSA key's calls, these signal failure with an ISO status exception.
     */
    void writeScalar(byte[] buffer, short offset, short length) throws IsoStatusException;

    short readValue(byte[] buffer, short offset) throws IsoStatusException;
}
