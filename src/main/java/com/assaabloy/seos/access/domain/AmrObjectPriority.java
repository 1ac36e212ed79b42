package com.assaabloy.seos.access.domain;

/**
 * The order in which an ADF's objects are written in an application management request: the
 * OID first, then keysets, then access lists, then the other objects.
 */
public enum AmrObjectPriority {
    /**
     * The numbers rise in writing order, from the OID at 0 to the remaining objects at 3.
     */
    OID_PRIORITY(0),
    KEYSET_PRIORITY(1),
    ACCESS_LIST_PRIORITY(2),
    RESERVED_TAGS_PRIORITY(3);

    private final int priority;

    AmrObjectPriority(int priority) {
        this.priority = priority;
    }

    public int priority() {
        return priority;
    }
}
