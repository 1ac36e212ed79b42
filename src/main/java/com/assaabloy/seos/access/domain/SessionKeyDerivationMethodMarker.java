package com.assaabloy.seos.access.domain;

/**
 * Encoder for generic marker Seos Object, used to inform the SEOS about which kdf-method the SDK/library uses.
 */
public class SessionKeyDerivationMethodMarker extends WritableSeosObjectBase {

    /** Supported kdf-methods. */
    public static enum Method {

        /** NIST SP 800-56A key derivation. */
        NIST_SP_800_56A,

        /** Deprecated method */
        @Deprecated
        NIST_SP_800_108;
    }

    /** Tag mapping to the session key derivation's kdf-method tag. */
    public static final SeosTag SESSION_KEY_DERIVATION_TAG = new SeosTag(0xdf60);

    private final Method method;

    /**
     * Marker object for the kdf-method used as session key derivation.
     *
     * @param method used in the SDK/library
     */
    public SessionKeyDerivationMethodMarker(Method method) {
        // Marker object (i.e. empty data), only written empty for NIST_SP_800_108
        super(SESSION_KEY_DERIVATION_TAG, new byte[0], method == Method.NIST_SP_800_108,
                AmrObjectPriority.ACCESS_LIST_PRIORITY);
        this.method = method;
    }

    /**
     * Returns the method that this marker object represents.
     *
     * @return the method that this marker object represents
     */
    public Method method() {
        return method;
    }

    /**
     * Parser for {@code SessionKeyDerivation} objects read from SEOS.
     */
    static class Parser implements Parsable<SessionKeyDerivationMethodMarker> {

        @Override
        public SessionKeyDerivationMethodMarker parse(final SeosTag seosTag,
                final SeosTag originalTag, final byte[] data)
        {
            // a marker read from SEOS is always taken to be NIST_SP_800_108
            return new SessionKeyDerivationMethodMarker(Method.NIST_SP_800_108);
        }

        @Override
        public boolean canParse(final SeosTag seosTag, final SeosTag originalTag, final byte[] data) {
            return SESSION_KEY_DERIVATION_TAG.equals(seosTag);
        }
    }
}
