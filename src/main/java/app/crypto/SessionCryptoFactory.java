/*
 * Builds session crypto in one of two ways: from an algorithm, a hash and a key derivation input
 * through SecureMessagingSession.createSession, or directly from an earlier establishment result.
 */
package app.crypto;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;

/**
 * Makes the secure messaging of a session, from an authentication or from stored keys.
 */
public final class SessionCryptoFactory {

    private SessionCryptoFactory() {
    }

    public static SessionCrypto create(EncryptionAlgorithm algorithm, HashAlgorithm hashAlgorithm,
            KeyDerivationInput input) {
        return SecureMessagingSession.createSession(algorithm, hashAlgorithm, input);
    }

    /**
     * Takes the algorithm and initial counter from the result, and the encryption, MAC and two KEK
     * keys from its derived keys; this path uses no hash algorithm.
     */
    public static SessionCrypto create(SessionEstablishmentResult result) {
        KeyDerivationResult keys = result.keys();
        return new SecureMessagingSession(result.encryptionAlgorithm(), keys.encryptionKey(), keys.macKey(),
                keys.kekEncryptionKey(), keys.kekMacKey(), result.initialCounter());
    }
}
