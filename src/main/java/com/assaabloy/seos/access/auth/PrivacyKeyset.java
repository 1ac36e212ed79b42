package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * The keys that protect the card's answer to a SELECT.
 */
public interface PrivacyKeyset {
    byte keyReference();

    /**
     * The keys depend on the algorithm, which the card names in its selection response.
     */
    SymmetricKeyPair privacyKeys(EncryptionAlgorithm encryptionAlgorithm);
}
