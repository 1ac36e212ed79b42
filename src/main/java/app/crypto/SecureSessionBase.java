package app.crypto;

import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * Encryption and MAC of a secure-messaging session under its session keys, in CBC with a fixed
 * IV. Cryptograms are padded by the caller before encryption; padding is removed on decryption
 * when the session pads.
 */
public abstract class SecureSessionBase implements SessionCrypto {

    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;
    private final boolean padded;
    private final byte[] iv;

    protected SecureSessionBase(SymmetricKey encryptionKey, SymmetricKey macKey, boolean padded, byte[] iv) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
        this.padded = padded;
        // The IV is copied, so later changes to the caller's array do not change it; the same IV
        // is used for every message.
        this.iv = iv.clone();
    }

    public final byte[] encrypt(byte[] data) {
        // False here: encryption never adds padding, so the caller must pad the data to the block
        // size first.
        return encryptionKey.encrypt(data, iv, false);
    }

    @Override
    public final byte[] decrypt(byte[] cryptogram) {
        // Padding is removed only when this session was made with padded set.
        return encryptionKey.decrypt(cryptogram, iv, padded);
    }

    /**
     * The MAC is a CMAC under the MAC key, never under the encryption key.
     */
    public final byte[] calculateMac(byte[] data) {
        return macKey.cmac(data);
    }

    public final SymmetricKey getEncryptionKey() {
        return encryptionKey;
    }

    public final SymmetricKey getMacKey() {
        return macKey;
    }

    @Override
    public final void applyKek(KekProtected kekProtected) {
        // These two are final and only forward to the abstract hooks, so subclasses implement
        // setKeyPair and applyKekProtection instead.
        applyKekProtection(kekProtected);
    }

    @Override
    public final void initKek(SymmetricKeyPair kek) {
        setKeyPair(kek);
    }

    public abstract void setKeyPair(SymmetricKeyPair pair);

    public abstract void applyKekProtection(KekProtected kekProtected);

    public abstract byte[] computeCommandMac(byte[] header, byte[] data);

    public abstract byte[] computeResponseMac(byte[] data);
}
