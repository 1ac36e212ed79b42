package app.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * The secure messaging of an authenticated session, with its key-encryption key.
 */
public interface SessionCrypto {
    /**
     * @param padded the command data, padded to the block size
     */
    SecureMessagingData protectCommand(ApduCommand command, byte[] padded, Byte mdlSessionId);

    void verifyResponse(SecureMessagingData response, StatusWord expected);

    /**
     * @return the decrypted cryptogram with its padding removed.
     */
    byte[] decrypt(byte[] cryptogram);

    void reset();

    SessionEstablishmentResult getEstablishmentResult();

    /**
     * In SecureSessionBase, applyKek goes to applyKekProtection and initKek to setKeyPair.
     */
    void applyKek(KekProtected kekProtected);

    void initKek(SymmetricKeyPair kek);

    void releaseKek();
}
