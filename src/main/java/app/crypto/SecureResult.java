package app.crypto;

/**
 * A response APDU from the card runtime: data and status word.
 */
public class SecureResult {

    private final byte[] responseBytes;

    public SecureResult(byte[] responseBytes) {
        // The bytes are copied in and out, so no caller can change the stored response.
        this.responseBytes = responseBytes.clone();
    }

    public byte[] getResponseBytes() {
        return responseBytes.clone();
    }
}
