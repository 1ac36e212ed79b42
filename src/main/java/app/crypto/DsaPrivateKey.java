package app.crypto;

/**
 * Combines DsaKey and Endpoint with raw write and read over byte buffers.
 */
public interface DsaPrivateKey extends DsaKey,Endpoint {
    /**
     * Both calls signal failure with an ISO status exception instead of returning.
     */
    void write(byte[] buffer, short offset, short length) throws IsoStatusException;
    short read(byte[] buffer, short offset) throws IsoStatusException;
}
