package app.crypto;

/**
 * A command APDU for the card runtime, as raw bytes.
 */
public class KeyWrapper {

    private final byte[] commandBytes;

    public KeyWrapper(byte[] commandBytes) {
        // Cloned on the way in and out, so the held bytes never change.
        this.commandBytes = commandBytes.clone();
    }

    public byte[] getCommandBytes() {
        return commandBytes.clone();
    }
}
