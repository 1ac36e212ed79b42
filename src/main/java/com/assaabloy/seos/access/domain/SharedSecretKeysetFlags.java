/*
 * Shared-secret keyset flags, built from the first byte of keyset data; empty data throws
 * ArrayIndexOutOfBoundsException.
 */
package com.assaabloy.seos.access.domain;

/**
 * Flags of a shared-secret keyset.
 */
public final class SharedSecretKeysetFlags extends KeysetFlags {

    private SharedSecretKeysetFlags(byte flags) {
        super(flags);
    }

    public static SharedSecretKeysetFlags fromKeysetData(byte[] keysetData) {
        return new SharedSecretKeysetFlags(keysetData[0]);
    }
}
