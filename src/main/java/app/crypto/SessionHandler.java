package app.crypto;

/**
 * Holds one KeyBundle state that initFromKeys replaces and reset clears.
 */
public interface SessionHandler {
    KeyBundle getState();

    boolean initFromKeys(byte[][] keys);

    void reset();
}
