package app.crypto;

/**
 * Joins Channel and Session2 and adds whole-buffer read and write.
 */
public interface Pipe extends Channel, Session2 {

    void writeAll(byte[] buffer, short offset, short length) throws IsoStatusException;

    short readAll(byte[] buffer, short offset) throws IsoStatusException;

}
