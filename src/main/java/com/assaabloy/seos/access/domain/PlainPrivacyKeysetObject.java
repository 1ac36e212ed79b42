package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A privacy keyset object that contains the keys. */
public class PlainPrivacyKeysetObject extends SymmetricKeysetObject<PrivacyKeysetFlags> {

    private final byte[] encryptionKey;
    private final byte[] macKey;
    private final byte[] kekEncKey;
    private final byte[] kekMacKey;

    /**
     * Constructor for classic keys.
     *
     * @param keyNumber   key number
     * @param keysetFlags flags
     * @param encryptionKey the encryption key, cannot be {@code null}, 16 bytes
     * @param macKey the mac key, cannot be {@code null}, 16 bytes
     */
    public PlainPrivacyKeysetObject(final KeyNumber keyNumber, final PrivacyKeysetFlags keysetFlags,
                final byte[] encryptionKey,
                final byte[] macKey)
    {
        this(keyNumber, keysetFlags, encryptionKey, macKey, null, null);
    }

    /**
     * Constructor for classic and/or non-classic keys.
     *
     * @param keyNumber       key number
     * @param keysetFlags     flags
     * @param encryptionKey   the encryption key, cannot be {@code null}, 16 bytes
     * @param macKey          the mac key, cannot be {@code null}, 16 bytes
     * @param kekEncKey       kek encryption key, only used if both kek enc key and kek mac key are not {@code null}
     * @param kekMacKey       kek mac key, only used if both kek enc key and kek mac key are not {@code null}
     */
    public PlainPrivacyKeysetObject(KeyNumber keyNumber, PrivacyKeysetFlags keysetFlags,
            byte[] encryptionKey,
            byte[] macKey,
            byte[] kekEncKey,
            byte[] kekMacKey)
    {
        super(keyNumber, keysetFlags);

        // Both keys must be exactly 16 bytes; a null or other length fails here before anything is
        // stored.
        DataValidator.length(encryptionKey, 16, "encryptionKey");
        this.encryptionKey = ArrayUtils.copy(encryptionKey);
        DataValidator.length(macKey, 16, "macKey");
        this.macKey = ArrayUtils.copy(macKey);
        // The kek keys are optional and may stay null.
        this.kekEncKey = ArrayUtils.copy(kekEncKey);
        this.kekMacKey = ArrayUtils.copy(kekMacKey);
    }

    @Override
    protected List<SymmetricKey> keys(EncryptionAlgorithm encAlg) {
        List<SymmetricKey> keys = new ArrayList<SymmetricKey>();
        // Both kek keys must be present for either to be emitted. The kek pair then goes first:
        // [kekEnc, kekMac, enc, mac].
        if (this.kekEncKey != null && this.kekMacKey != null) {
            keys.add(new SymmetricKeyBc(encAlg, kekEncKey));
            keys.add(new SymmetricKeyBc(encAlg, kekMacKey));
        }
        keys.add(new SymmetricKeyBc(encAlg, encryptionKey));
        keys.add(new SymmetricKeyBc(encAlg, macKey));
        return keys;
    }

    /**
     * Returns a copy, so callers cannot change the stored key.
     */
    public byte[] getEncryptionKey() {
        return ArrayUtils.copy(encryptionKey);
    }

    public byte[] getMacKey() {
        return ArrayUtils.copy(macKey);
    }

    static class Parser implements Parsable<PlainPrivacyKeysetObject> {

        @Override
        public PlainPrivacyKeysetObject parse(final SeosTag seosTag, final SeosTag originalTag, final byte[] data) {
            final KeyNumber keyNumber = KeyNumber.fromSeosTag(seosTag);
            final PrivacyKeysetFlags keysetFlags = PrivacyKeysetFlags.fromKeysetData(data);

            // Skips the flag bytes; the rest starts with the algorithm indicator.
            final byte[] keysetData = Arrays.copyOfRange(data, keysetFlags.getFlagSize(), data.length);
            final EncryptionAlgorithm encAlg = EncryptionAlgorithm.fromKeyData(keysetData);
            final int keySize = encAlg.keySize();

            final byte[] encryptionKey = Arrays.copyOfRange(keysetData, 0, keySize);
            // With keySize 16, mac is bytes 16..31 of keysetData. The kek keys are not parsed.
            final byte[] macKey = Arrays.copyOfRange(keysetData, keySize, 2 * keySize);

            return new PlainPrivacyKeysetObject(keyNumber, keysetFlags, encryptionKey, macKey);
        }

        @Override
        public boolean canParse(final SeosTag seosTag, final SeosTag originalTag, final byte[] data) {
            // This is told apart from the authentication parser only by the key type in the data.
            if (KeyNumber.isKeysetTag(seosTag)
                    && KeysetFlags.getKeyType(data) == KeysetFlags.KeyType.PRIVACY_KEY)
            {
                return true;
            }
            return false;
        }
    }

}
