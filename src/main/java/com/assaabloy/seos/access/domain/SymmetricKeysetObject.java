package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * A keyset of symmetric keys, written as flags followed by its keys in the ADF's algorithm.
 * Under a KEK the keys are encrypted with the KEK's encryption key (CBC, zero IV) and followed by
 * an 8-byte CMAC of flags and ciphertext under the KEK's MAC key.
 * @param <F> the keyset's flags
 */
public abstract class SymmetricKeysetObject<F extends KeysetFlags> extends KeysetObject<F> implements AdfAware {

    private static final int MAC_LENGTH = 8;

    /**
     * This stays AES_128 until writtenTo supplies the ADF's algorithm, so seosData called before
     * that encodes keys for AES_128.
     */
    private EncryptionAlgorithm encryptionAlgorithm = EncryptionAlgorithm.AES_128;

    protected SymmetricKeysetObject(KeyNumber keyNumber, F keyFlags) {
        super(keyNumber, keyFlags);
    }

    protected abstract List<SymmetricKey> keys(EncryptionAlgorithm encryptionAlgorithm);

    @Override
    public void writtenTo(Oid oid, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm,
            HashAlgorithm hashAlgorithm, int offset) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    @Override
    public byte[] seosData() {
        FluentOutputStream keyData = new FluentOutputStream();
        for (SymmetricKey key : keys(encryptionAlgorithm)) {
            keyData.write(key.getBytes());
        }
        byte[] flags = getKeyFlags().encode();
        SymmetricKeyPair kek = kek();
        if (kek == null) {
            return new FluentOutputStream().write(flags).write(keyData.toByteArray()).toByteArray();
        }
        // The IV is one zero-filled block of the KEK's algorithm.
        byte[] wrapped = kek.encryptionKey().encrypt(keyData.toByteArray(),
                new byte[kek.encryptionAlgorithm().blockSize()], false);
        // The MAC covers the flags as well as the ciphertext, so a change to either fails the
        // check.
        byte[] mac = kek.macKey().cmac(new FluentOutputStream().write(flags).write(wrapped).toByteArray());
        // Only the first 8 bytes of the CMAC are kept. They are appended after the flags and the
        // ciphertext.
        return new FluentOutputStream().write(flags).write(wrapped).write(Arrays.copyOf(mac, MAC_LENGTH))
                .toByteArray();
    }
}
