package app.crypto;

/**
 * Whether the phone's software secure element has been set up in this process.
 */
public final class SecureElementHolder {

    /**
     * False until initialize runs; nothing here sets it back.
     */
    public static boolean textDelta;

    private SecureElementHolder() {
    }

    public static synchronized void initialize() {
        textDelta = true;
    }
}
