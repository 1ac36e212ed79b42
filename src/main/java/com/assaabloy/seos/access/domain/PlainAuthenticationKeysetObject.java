package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An authentication keyset object that contains the actual encryption and mac keys. */
public final class PlainAuthenticationKeysetObject extends SymmetricKeysetObject<AuthenticationKeysetFlags> {

    private final byte[] encryptionKey;
    private final byte[] macKey;
    private final byte[] kekEncKey;
    private final byte[] kekMacKey;

    /**
     * Constructor for classic keys.
     *
     * @param keyNumber       key number
     * @param keysetFlags     flags
     * @param encryptionKey   encryption key, cannot be {@code null}, 16 bytes
     * @param macKey          mac key, cannot be {@code null}, 16 bytes
     */
    public PlainAuthenticationKeysetObject(final KeyNumber keyNumber, final AuthenticationKeysetFlags keysetFlags,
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
     * @param encryptionKey   encryption key, cannot be {@code null}, 16 bytes
     * @param macKey          mac key, cannot be {@code null}, 16 bytes
     * @param kekEncKey       kek encryption key, may be {@code null}
     * @param kekMacKey       kek mac key, may be {@code null}
     */
    public PlainAuthenticationKeysetObject(final KeyNumber keyNumber, final AuthenticationKeysetFlags keysetFlags,
               final byte[] encryptionKey,
               final byte[] macKey,
               final byte[] kekEncKey,
               final byte[] kekMacKey)
    {
        super(keyNumber, keysetFlags);

        // The constructors check for exactly 16 bytes, so a parsed keyset whose algorithm keySize
        // is not 16 is rejected here.
        DataValidator.length(encryptionKey, 16, "encryptionKey");
        this.encryptionKey = ArrayUtils.copy(encryptionKey);
        DataValidator.length(macKey, 16, "macKey");
        this.macKey = ArrayUtils.copy(macKey);
        // The kek keys are optional and may stay null; keys() only emits them when both are
        // present.
        this.kekEncKey = ArrayUtils.copy(kekEncKey);
        this.kekMacKey = ArrayUtils.copy(kekMacKey);
    }

    @Override
    protected final List<SymmetricKey> keys(final EncryptionAlgorithm encAlg) {
        final List<SymmetricKey> keys = new ArrayList<SymmetricKey>();
        // If only one kek key is given, both are dropped and only the classic pair is emitted.
        if (this.kekEncKey != null && this.kekMacKey != null) {
            // The kek pair goes before the classic pair, so with kek keys the list is [kekEnc,
            // kekMac, enc, mac]; without them it is [enc, mac].
            keys.add(new SymmetricKeyBc(encAlg, this.kekEncKey));
            keys.add(new SymmetricKeyBc(encAlg, this.kekMacKey));
        }
        keys.add(new SymmetricKeyBc(encAlg, this.encryptionKey));
        keys.add(new SymmetricKeyBc(encAlg, this.macKey));
        return keys;
    }

    static class Parser implements Parsable<PlainAuthenticationKeysetObject> {

        @Override
        public PlainAuthenticationKeysetObject parse(final SeosTag seosTag, final SeosTag originalTag, final byte[] data) {
            final KeyNumber keyNumber = KeyNumber.fromSeosTag(seosTag);
            final AuthenticationKeysetFlags keysetFlags = AuthenticationKeysetFlags.fromKeysetData(data);

            // The flag bytes come first in the data; the remainder begins with the algorithm
            // indicator read by fromKeyData.
            final byte[] keysetData = Arrays.copyOfRange(data, keysetFlags.getFlagSize(), data.length);
            final EncryptionAlgorithm encAlg = EncryptionAlgorithm.fromKeyData(keysetData);
            final int keySize = encAlg.keySize();

            // Key material starts at offset 0 of keysetData. With keySize 16, enc is bytes 0..15
            // and mac is bytes 16..31. If the data is short, copyOfRange pads with zeros, and the
            // length check is passed.
            final byte[] encryptionKey = Arrays.copyOfRange(keysetData, 0, keySize);
            final byte[] macKey = Arrays.copyOfRange(keysetData, keySize, 2 * keySize);

            // Only the classic pair is parsed, so any kek keys in the data are not read back.
            return new PlainAuthenticationKeysetObject(keyNumber, keysetFlags, encryptionKey, macKey);
        }

        @Override
        public boolean canParse(final SeosTag seosTag, final SeosTag originalTag, final byte[] data) {
            // Both authentication and privacy keysets share keyset tags; the key type in the data
            // decides which parser claims the object.
            if (KeyNumber.isKeysetTag(seosTag)
                    && KeysetFlags.getKeyType(data) == KeysetFlags.KeyType.AUTHENTICATION_KEY)
            {
                return true;
            }
            return false;
        }
    }

}
