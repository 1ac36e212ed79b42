/*
 * Copies byte arrays, passing null through: copy returns null for null, otherwise a clone.
 */
package com.assaabloy.seos.access.internal.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }
}
