/*
 * Argument checks that throw IllegalArgumentException with a message built from the given name,
 * for callers validating inputs.
 */
package com.assaabloy.seos.access.internal.util;

import java.util.Map;

public final class DataValidator {

    private DataValidator() {
    }

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    public static void notNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative: " + value);
        }
    }

    /**
     * Bounds are inclusive: between(5, 1, 4, "n") throws "n must be between 1 and 4: 5", while 4
     * passes.
     */
    public static void between(int value, int min, int max, String name) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(name + " must be between " + min + " and " + max + ": " + value);
        }
    }

    public static void length(byte[] value, int expected, String name) {
        length(value, expected, expected, name);
    }

    /**
     * Null is checked first, so a missing array reports "must not be null" instead of failing on
     * its length; the range message names the field with " length" appended.
     */
    public static void length(byte[] value, int min, int max, String name) {
        notNull(value, name);
        between(value.length, min, max, name + " length");
    }

    /**
     * The message joins owner and name, e.g. "keyset lacks key".
     */
    public static void containsKey(Map<?, ?> map, Object key, String owner, String name) {
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException(owner + " lacks " + name);
        }
    }
}
