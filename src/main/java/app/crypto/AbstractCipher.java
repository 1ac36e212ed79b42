package app.crypto;

/**
 * An applet of the card runtime. Its install method creates it and registers it with
 * handleFrame under the AID of its install data; the runtime then passes it the APDUs sent
 * while it is selected.
 */
public abstract class AbstractCipher {

    /**
     * Registers this applet under the AID at bArray[bOffset], bLength bytes long.
     */
    protected final void handleFrame(byte[] bArray, short bOffset, byte bLength) {
        ApduTransport.register(new FixedBytes(bArray, bOffset, bLength), this);
    }

    /**
     * @return whether the applet accepts being selected.
     */
    public boolean select() {
        // Returning false makes the runtime answer 6A82 and leaves no applet selected, since the
        // old one is deselected first.
        return true;
    }

    /**
     * Called by the runtime before another applet is selected and on reset; does nothing by
     * default.
     */
    public void deselect() {
    }

    /**
     * Handles one command; the response data goes out through the handler, the status word is
     * 9000 unless a CardStatusException says otherwise.
     */
    public abstract void process(ApduHandler apdu);
}
