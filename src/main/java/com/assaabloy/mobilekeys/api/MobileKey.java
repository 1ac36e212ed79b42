package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

/**
 * A mobile key on the secure element: its ADF and the ADF's metadata.
 */
public class MobileKey {

    /**
     * What identifies a mobile key: its ADF's OID.
     */
    public static final class Identifier {
        /**
         * No equals or hashCode is overridden, so compare oid() values, not identifiers.
         */
        private final Oid oid;

        /**
         * Package-private: only code in this package can create an identifier.
         */
        Identifier(Oid oid) {
            this.oid = oid;
        }

        public Oid oid() {
            return oid;
        }
    }

    private final Identifier identifier;
    private final Metadata metadata;

    public MobileKey(Oid oid, Metadata metadata) {
        this.identifier = new Identifier(oid);
        this.metadata = metadata;
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        // Shows only the OID; the metadata is left out of the text.
        return "MobileKey{" + identifier.oid() + '}';
    }
}
