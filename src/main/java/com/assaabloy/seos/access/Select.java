package com.assaabloy.seos.access;

import com.assaabloy.seos.access.domain.Oid;

/**
 * What a session selects: an ADF by its OIDs, the same with the extended select, or the global
 * ADF.
 */
public final class Select {

    public enum Type {
        ADF, EXTENDED_ADF, GDF, EMPTY
    }

    private final Type type;
    private final Oid adfOid;
    private final Oid[] additionalAdfOids;

    private Select(Type type, Oid adfOid, Oid... additionalAdfOids) {
        this.type = type;
        this.adfOid = adfOid;
        // Cloned here and in the getter so the array can't be changed from outside.
        this.additionalAdfOids = additionalAdfOids.clone();
    }

    public static Select extendedSelectAdf(Oid oid) {
        // With no additional OIDs the array is empty, never null.
        return new Select(Type.EXTENDED_ADF, oid);
    }

    /**
     * The global ADF: its privacy-protected answer, then a plain select of it.
     */
    public static Select globalAdf() {
        // EMPTY with no OID stands for the global ADF.
        return new Select(Type.EMPTY, null);
    }

    public Type type() {
        return type;
    }

    public Oid adfOid() {
        return adfOid;
    }

    public Oid[] additionalAdfOids() {
        return additionalAdfOids.clone();
    }
}
