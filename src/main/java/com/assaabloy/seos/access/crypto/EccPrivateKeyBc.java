/*
 * Holds an elliptic-curve private scalar, passing the bytes through ArrayUtils.copy on
 * construction and on every read.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/**
 * An elliptic-curve private scalar as unsigned big-endian bytes.
 */
public class EccPrivateKeyBc implements EccPrivateKey {

    private final byte[] scalar;

    public EccPrivateKeyBc(byte[] scalar) {
        this.scalar = ArrayUtils.copy(scalar);
    }

    @Override
    public byte[] getBytes() {
        return ArrayUtils.copy(scalar);
    }
}
