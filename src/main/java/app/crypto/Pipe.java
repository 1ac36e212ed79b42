package app.crypto;

/**
 * Joins Channel and CardPublicKey and adds whole-buffer read and write.
 */
public interface Pipe extends Channel, CardPublicKey {

    void writeAll(byte[] buffer, short offset, short length) throws IsoStatusException;

    short readAll(byte[] buffer, short offset) throws IsoStatusException;

}
