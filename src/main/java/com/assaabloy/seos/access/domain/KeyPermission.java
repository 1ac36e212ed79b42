/*
 * Permission bound to one key reference, whose byte doubles as its data reference qualifier.
 */
package com.assaabloy.seos.access.domain;

/**
 * Access granted to whoever authenticated with the referenced key.
 */
public final class KeyPermission implements Permission {

    private final byte keyReference;

    private KeyPermission(byte keyReference) {
        this.keyReference = keyReference;
    }

    public static KeyPermission fromData(byte keyReference) {
        return new KeyPermission(keyReference);
    }

    @Override
    public byte dataReferenceQualifier() {
        return keyReference;
    }

    /**
     * Two permissions with the same reference are equal; the hash is the signed byte, so reference
     * 0x80 hashes to -128.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof KeyPermission && ((KeyPermission) other).keyReference == keyReference;
    }

    @Override
    public int hashCode() {
        return keyReference;
    }
}
