package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;

/**
 * An object whose data depends on the ADF it is written to.
 */
public interface AdfAware {
    /**
     * @param offset the byte offset at which the object is written
     */
    void writtenTo(Oid oid, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm,
            HashAlgorithm hashAlgorithm, int offset);
}
