package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/**
 * The card's certificate for asymmetric key exchange, kept in its encoded form.
 */
public final class AkeCertificate {

    private final byte[] encoded;

    private AkeCertificate(byte[] encoded) {
        this.encoded = ArrayUtils.copy(encoded);
    }

    /**
     * No decoding or checking is done. Any byte array is accepted and kept as it came.
     */
    public static AkeCertificate parse(byte[] encoded) {
        return new AkeCertificate(encoded);
    }

    public byte[] encoded() {
        return ArrayUtils.copy(encoded);
    }
}
