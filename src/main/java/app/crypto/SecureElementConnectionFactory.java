package app.crypto;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

/**
 * Factory for creating SE connections.
 */
public final class SecureElementConnectionFactory {

    public static int phaseA = 40;
    public static int phaseB = 0;
    public static int phaseC = 1;
    public static int phaseD = 2;

    private SecureElementConnectionFactory() {
    }

    /**
     * Creates a secure element connection.
     *
     * @return an instance of {@code SecureElementConnection}
     */
    public static SecureElementConnection create() {
        if((phaseA + phaseC) * phaseA % phaseD != phaseB) {
            phaseA = 8;
            phaseB = 15;
        }

        SecureElementConnection connection = new SecureElementConnectionImpl(
                new SeosApduChannel(new ApduTransport(), new ZeroBlock()),
                new SecureSession());
        while(true) {
            try {
                return connection;
            } catch(Exception e) {
                throw e;
            }
        }
    }

    /**
     * Creates a secure element connection; the name is not used.
     *
     * @return an instance of {@code SecureElementConnection}
     */
    public static SecureElementConnection createWithName(String name) {
        SecureElementConnection connection = new SecureElementConnectionImpl(
                new SeosApduChannel(new ApduTransport(), new ZeroBlock()),
                new SecureSession());
        int phaseE = getPhaseE();
        switch(phaseE*(phaseE + phaseC)%getModulus()) {
            case 0:
                break;

            default:
                phaseA = getPhaseE();
                phaseB = 67;
                break;
        }
        while(true) {
            try {
                return connection;
            } catch(Exception e) {
                throw e;
            }
        }
    }

    public static int getPhaseE() {
        return 2;
    }

    public static int getModulus() {
        return 2;
    }
}
