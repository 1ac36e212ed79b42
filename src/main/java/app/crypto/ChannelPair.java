package app.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;

/**
 * A key pair of the card runtime: a public key (the session side) and a private key (the
 * endpoint). reset() generates a new pair into both; RSA (type 1) and RSA-CRT (type 2) are
 * generated here.
 */
public final class ChannelPair {

    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

    private final CardPublicKey session;
    private final Endpoint endpoint;

    public ChannelPair(byte mode, short size) {
        switch (mode) {
            case ChannelFacade.TYPE_1:
                session = new AbstractRsaState(false, size);
                endpoint = new AbstractRsaState(true, size);
                break;
            case ChannelFacade.TYPE_2:
                session = new AbstractRsaState(false, size);
                endpoint = new RsaCrtKeyState(size);
                break;
            default:
                IsoStatusException.throwStatus2((short) 3);
                throw new IllegalStateException();
        }
    }

    public ChannelPair(CardPublicKey session, Endpoint endpoint) {
        this.session = session;
        this.endpoint = endpoint;
    }

    public void reset() {
        if (!(session instanceof AbstractRsaState) || !(endpoint instanceof ParameterBase)) {
            IsoStatusException.throwStatus2((short) 3);
        }
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(PUBLIC_EXPONENT, new SecureRandom(),
                endpoint.readCounter(), 80));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        ((AbstractRsaState) session).setKeyParameters(pair.getPublic());
        ((ParameterBase) endpoint).setKeyParameters(pair.getPrivate());
    }

    public CardPublicKey getSession() {
        return session;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }
}
