package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/**
 * A keyset key as the application's key protection wrapped it.
 */
public class AdfKeysetProtectedKey {

    /**
     * The format is whatever the wrap provider produced. This class does not read it.
     */
    private byte[] data;

    public AdfKeysetProtectedKey(byte[] data) {
        this.data = ArrayUtils.copy(data);
    }

    public byte[] getData() {
        return ArrayUtils.copy(data);
    }
}
