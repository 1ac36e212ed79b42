package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * A keyset stored in a key slot of an ADF. Its data is computed from its flags and keys; a KEK
 * set with protectWithKek wraps the keys when they are written.
 * @param <F> the keyset's flags
 */
public abstract class KeysetObject<F extends KeysetFlags> extends WritableSeosObjectBase {

    private final KeyNumber keyNumber;
    private final F keyFlags;
    private SymmetricKeyPair kek;

    protected KeysetObject(KeyNumber keyNumber, F keyFlags) {
        // Empty data is passed here. Subclasses compute the real value in seosData.
        super(keyNumber.seosTag(), new byte[0], false, AmrObjectPriority.KEYSET_PRIORITY);
        this.keyNumber = keyNumber;
        this.keyFlags = keyFlags;
    }

    public F getKeyFlags() {
        return keyFlags;
    }

    public KeyNumber getKeyNumber() {
        return keyNumber;
    }

    /**
     * Replaces any earlier KEK. Set it before the keyset is written, since the wrapping happens
     * then.
     */
    public void protectWithKek(SymmetricKeyPair kek) {
        this.kek = kek;
    }

    protected SymmetricKeyPair kek() {
        return kek;
    }

    @Override
    public abstract byte[] seosData();
}
