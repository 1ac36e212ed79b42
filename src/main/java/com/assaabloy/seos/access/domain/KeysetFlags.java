package com.assaabloy.seos.access.domain;

/**
 * The flag byte that starts a keyset's data; its two low bits give the kind of key.
 */
public abstract class KeysetFlags {

    private static final int TYPE_MASK = 0x03;

    public enum KeyType {
        PRIVACY_KEY, AUTHENTICATION_KEY, AUTHENTICATION_KEY_AKE, SHARED_SECRET
    }

    private final byte flags;

    protected KeysetFlags(byte flags) {
        this.flags = flags;
    }

    public static KeyType getKeyType(byte[] keysetData) {
        // The two low bits index KeyType in declaration order, so 0x03 gives SHARED_SECRET.
        // Reordering the constants changes how keysets are read. Empty data throws.
        return KeyType.values()[keysetData[0] & TYPE_MASK];
    }

    public byte[] encode() {
        return new byte[]{flags};
    }

    public int getFlagSize() {
        return 1;
    }
}
