/*
 * Keyset whose flags and key list are fixed at construction, reusing the symmetric keyset encoding
 * for writing.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import java.util.ArrayList;
import java.util.List;

/**
 * A keyset rebuilt from its flags and keys.
 */
public final class GenericKeysetObject extends SymmetricKeysetObject<KeysetFlags> {

    private final List<SymmetricKey> keys;

    /**
     * The list is copied here, so later changes to the caller's list don't alter the keys this
     * keyset writes.
     */
    public GenericKeysetObject(KeyNumber keyNumber, KeysetFlags keyFlags, List<SymmetricKey> keys) {
        super(keyNumber, keyFlags);
        this.keys = new ArrayList<>(keys);
    }

    /**
     * Ignores the algorithm and returns a fresh copy, so changes to the result leave the stored
     * keys as they are.
     */
    @Override
    protected List<SymmetricKey> keys(EncryptionAlgorithm encryptionAlgorithm) {
        return new ArrayList<>(keys);
    }
}
