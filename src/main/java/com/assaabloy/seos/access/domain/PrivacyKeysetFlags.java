package com.assaabloy.seos.access.domain;

/**
 * Flags of a privacy keyset.
 */
public final class PrivacyKeysetFlags extends KeysetFlags {

    private PrivacyKeysetFlags(byte flags) {
        super(flags);
    }

    /**
     * Only the first byte is read. Empty keyset data throws ArrayIndexOutOfBoundsException.
     */
    public static PrivacyKeysetFlags fromKeysetData(byte[] keysetData) {
        return new PrivacyKeysetFlags(keysetData[0]);
    }
}
