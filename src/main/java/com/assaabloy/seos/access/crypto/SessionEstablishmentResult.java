/*
 * Bundles what resumes a secure-messaging session: the encryption algorithm, the derived keys and
 * the initial counter. The counter is passed through ArrayUtils.copy on the way in and on the way
 * out.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/**
 * What resumes a secure-messaging session: its algorithm, keys and initial counter.
 */
public class SessionEstablishmentResult {

    private final EncryptionAlgorithm encryptionAlgorithm;
    private final KeyDerivationResult keys;
    private final byte[] initialCounter;

    public SessionEstablishmentResult(EncryptionAlgorithm encryptionAlgorithm, KeyDerivationResult keys,
            byte[] initialCounter) {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.keys = keys;
        this.initialCounter = ArrayUtils.copy(initialCounter);
    }

    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public KeyDerivationResult keys() {
        // The keys object is returned as stored.
        return keys;
    }

    public byte[] initialCounter() {
        return ArrayUtils.copy(initialCounter);
    }
}
