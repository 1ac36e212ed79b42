package com.assaabloy.seos.access.domain;

/**
 * One permission of an access rule, written as its data reference qualifier byte.
 */
public interface Permission {
    /**
     * A KeyPermission gives its key reference. An InterfacePermission gives a fixed qualifier.
     */
    byte dataReferenceQualifier();
}
