/*
 * Authentication-keyset flags, taken from the first byte of keyset data; an empty array throws
 * ArrayIndexOutOfBoundsException.
 */
package com.assaabloy.seos.access.domain;

/**
 * Flags of a authentication keyset.
 */
public final class AuthenticationKeysetFlags extends KeysetFlags {

    private AuthenticationKeysetFlags(byte flags) {
        super(flags);
    }

    public static AuthenticationKeysetFlags fromKeysetData(byte[] keysetData) {
        return new AuthenticationKeysetFlags(keysetData[0]);
    }
}
