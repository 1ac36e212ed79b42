/*
 * Holds a public and a private key as a pair and can refill both with a freshly generated RSA
 * pair. The byte constructor builds the key objects from the type, and the other constructor takes
 * keys as given. reset checks that the keys are of the RSA kinds it can fill, runs Bouncy Castle's
 * RSAKeyPairGenerator at the private key's size, and stores the public and private halves into the
 * matching objects.
 */
package app.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;

/**
 * A key pair of the card runtime: a public key and a private key. reset() generates a new pair
 * into both; RSA (type 1) and RSA-CRT (type 2) are generated here.
 */
public final class ChannelPair {

    /**
     * Every generated pair uses e = 65537, so only the modulus and private values change from one
     * reset to the next.
     */
    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

    private final CardPublicKey publicKey;
    private final Endpoint privateKey;

    public ChannelPair(byte mode, short size) {
        switch (mode) {
            case ChannelFacade.TYPE_1:
                publicKey = new AbstractRsaState(false, size);
                privateKey = new AbstractRsaState(true, size);
                break;
            case ChannelFacade.TYPE_2:
                publicKey = new AbstractRsaState(false, size);
                privateKey = new RsaCrtKeyState(size);
                break;
            default:
                IsoStatusException.throwStatus(IsoStatusException.NO_SUCH_ALGORITHM);
                // Reached only if throwStatus returns. It lets the compiler see that both final
                // fields are assigned on every path that completes.
                throw new IllegalStateException();
        }
    }

    /**
     * Keys passed here are used as they are. reset on such a pair fails with NO_SUCH_ALGORITHM
     * unless they are the RSA kinds tested below.
     */
    public ChannelPair(CardPublicKey publicKey, Endpoint privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public void reset() {
        // The casts after generation need exactly these kinds, so any other public or private key
        // is refused before any work is done.
        if (!(publicKey instanceof AbstractRsaState) || !(privateKey instanceof ParameterBase)) {
            IsoStatusException.throwStatus(IsoStatusException.NO_SUCH_ALGORITHM);
        }
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // Bouncy Castle reads the strength as the modulus size in bits, so a size of 2048 asks for
        // a 2048-bit modulus. The value 80 is the certainty for the prime tests on p and q.
        generator.init(new RSAKeyGenerationParameters(PUBLIC_EXPONENT, new SecureRandom(),
                privateKey.getSize(), 80));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        ((AbstractRsaState) publicKey).setKeyParameters(pair.getPublic());
        ((ParameterBase) privateKey).setKeyParameters(pair.getPrivate());
    }

    public CardPublicKey getPublicKey() {
        return publicKey;
    }

    public Endpoint getPrivateKey() {
        return privateKey;
    }
}
