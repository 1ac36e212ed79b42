package app.crypto;

/**
 * Holds one ApduPayload state that initFromKeys replaces and reset clears.
 */
public interface SessionHandler {
    ApduPayload getState();

    boolean initFromKeys(byte[][] keys);

    void reset();
}
