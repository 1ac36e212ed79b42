/*
 * Declares a byte-at-a-time channel with connection lifecycle, status, key material and response
 * buffer.
 */
package app.crypto;

public interface SecureChannel {

    KeyMaterial getKeys();

    ResponseBuffer getResponse();

    void connect();

    void disconnect();

    void reset();

    byte readStatus();

    void flush();

    void writeByte(byte b);

    byte readByte();
}
