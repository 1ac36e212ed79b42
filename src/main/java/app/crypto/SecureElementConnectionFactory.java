package app.crypto;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

/**
 * Factory for creating SE connections.
 */
public final class SecureElementConnectionFactory {

    private SecureElementConnectionFactory() {
    }

    /**
     * Creates a secure element connection.
     *
     * @return an instance of {@code SecureElementConnection}
     */
    public static SecureElementConnection create() {
        return new SecureElementConnectionImpl(
                new SeosApduChannel(new ApduTransport(), new ZeroBlock()),
                new SecureSession());
    }

    /**
     * Creates a secure element connection; the name is not used.
     *
     * @return an instance of {@code SecureElementConnection}
     */
    public static SecureElementConnection createWithName(String name) {
        return create();
    }
}
