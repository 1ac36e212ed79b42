/*
 * Keyless permissions for the contactless (F0) or contact (F1) interface, each written as its
 * qualifier byte.
 */
package com.assaabloy.seos.access.domain;

/**
 * Access granted over an interface, without a key.
 */
public enum InterfacePermission implements Permission {
    CONTACTLESS((byte) 0xF0),
    CONTACT((byte) 0xF1);

    private final byte qualifier;

    InterfacePermission(byte qualifier) {
        this.qualifier = qualifier;
    }

    @Override
    public byte dataReferenceQualifier() {
        return qualifier;
    }

    /**
     * Scans the constants for the qualifier; any other byte throws, showing the signed decimal
     * value, e.g. 0xF2 appears as -14.
     */
    public static InterfacePermission parseValue(byte value) {
        for (InterfacePermission permission : values()) {
            if (permission.qualifier == value) {
                return permission;
            }
        }
        throw new EnumConstantNotPresentException(InterfacePermission.class, String.valueOf(value));
    }
}
