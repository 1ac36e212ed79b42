package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SeosPinKeyDeriver;
import com.assaabloy.seos.access.crypto.SymmetricKey;

import java.util.Arrays;
import java.util.List;

/**
 * Authentication keyset object where keys are derived from a pin.
 * <p/>
 * The keys are derived when the object is written to an ADF.
 */
public final class PinAuthenticationKeysetObject extends SymmetricKeysetObject<AuthenticationKeysetFlags>
        implements AdfAware {

    /**
     * Copied in the constructor, so later changes to the caller's array do not reach the derived
     * keys.
     */
    private final char[] pin;

    /**
     * Stays null until writtenTo runs; keys() dereferences it, so calling keys() before the object
     * is written throws NullPointerException.
     */
    private KeyDerivationResult keyDerivationResult;

    /**
     * Constructor taking a {@code char[]} as pin input.
     * <p/>
     * <em>It is strongly recommended to use {@code char[]} instead of String for passwords. A String is immutable, and
     * has a life time that is totally out of our control. This implies that String instances may survive long enough
     * for anyone to be able to examine the memory of a running process.</em>
     *
     * @param keyNumber    key number
     * @param keysetFlags  flags
     * @param pin          pin, cannot be {@code null}
     */
    public PinAuthenticationKeysetObject(KeyNumber keyNumber, AuthenticationKeysetFlags keysetFlags,
                                         final char[] pin) {
        super(keyNumber, keysetFlags);
        // A null pin throws NullPointerException here when its length is read.
        this.pin = Arrays.copyOf(pin, pin.length);
    }

    /** {@inheritDoc} */
    @Override
    public final void writtenTo(Oid oid, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm,
            HashAlgorithm hashAlgorithm, int keyRevision)
    {
        super.writtenTo(oid, diversifier, encryptionAlgorithm, hashAlgorithm, keyRevision);
        // The derivation depends on the ADF oid and the algorithms, so the keys cannot exist until
        // the target ADF is known.
        final SeosPinKeyDeriver pinKeyDeriver = new SeosPinKeyDeriver(getKeyNumber(), oid, encryptionAlgorithm,
                hashAlgorithm);
        this.keyDerivationResult = pinKeyDeriver.deriveFromPin(pin);
    }

    @Override
    protected final List<SymmetricKey> keys(EncryptionAlgorithm encAlg) {
        // The encryption key comes before the mac key, the same order the plain keyset objects use
        // for their classic keys.
        return Arrays.asList(keyDerivationResult.encryptionKey(), keyDerivationResult.macKey());
    }
}
