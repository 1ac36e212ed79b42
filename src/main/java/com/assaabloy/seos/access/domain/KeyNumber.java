package com.assaabloy.seos.access.domain;

/**
 * A keyset slot of an ADF. Keyset n is stored under tag FF2n and referenced by n in commands.
 */
public enum KeyNumber {
    KEY_0, KEY_1, KEY_2, KEY_3, KEY_4, KEY_5, KEY_6, KEY_7,
    KEY_8, KEY_9, KEY_10, KEY_11, KEY_12, KEY_13, KEY_14, KEY_15;

    private static final int FIRST_KEYSET_TAG = 0xFF20;

    public SeosTag seosTag() {
        // KEY_3 gives 0xFF23. Reordering the constants changes both tags and references.
        return new SeosTag(FIRST_KEYSET_TAG + ordinal());
    }

    public byte keyReference() {
        return (byte) ordinal();
    }

    public static boolean isKeysetTag(SeosTag tag) {
        // Accepts 0xFF20 through 0xFF2F only.
        return tag.tag() >= FIRST_KEYSET_TAG && tag.tag() < FIRST_KEYSET_TAG + values().length;
    }

    public static KeyNumber fromSeosTag(SeosTag tag) {
        if (!isKeysetTag(tag)) {
            throw new IllegalArgumentException("Not a keyset tag: " + tag.toHexString());
        }
        return values()[tag.tag() - FIRST_KEYSET_TAG];
    }
}
