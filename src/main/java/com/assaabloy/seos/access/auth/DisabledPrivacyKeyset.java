/*
 * A privacy keyset for selection without privacy: it keeps only a key number, reports that
 * number's key reference, and refuses to supply privacy keys.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.util.SeosException;

/**
 * Selection without privacy: the card answers in the clear, so there are no keys.
 */
public final class DisabledPrivacyKeyset implements PrivacyKeyset {

    private final KeyNumber keyNumber;

    public DisabledPrivacyKeyset(KeyNumber keyNumber) {
        this.keyNumber = keyNumber;
    }

    @Override
    public byte keyReference() {
        return keyNumber.keyReference();
    }

    @Override
    public SymmetricKeyPair privacyKeys(EncryptionAlgorithm encryptionAlgorithm) {
        // Every request for keys fails with a SeosException naming the key number, whatever
        // algorithm is asked for.
        throw new SeosException("Privacy is disabled for " + keyNumber);
    }
}
