package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Represents an OID object.
 */
public final class Oid extends WritableSeosObjectBase {
    
    /**
     * Upper bound in bytes on the DER data of a full OID, checked only by the one-argument
     * constructor.
     */
    private static final int MAX_OID_DATA_SIZE = 30;

    /**
     * Seos tag representing an enabled OID. 
     */
    static final SeosTag ENABLED_OID_TAG = new SeosTag(0x06);
    
    /**
     * Seos tag for relative OID.
     */
    static final SeosTag RELATIVEOID_TAG = new SeosTag(0x0D);
    
    /**
     * Seos tag representing a disabled OID.
     */
    static final SeosTag DISABLED_OID_TAG = new SeosTag(0xD6);
    
    /**
     * Seos tag representing an enabled one time use OID.
     */
    static final SeosTag ENABLED_ONE_TIME_OID_TAG = new SeosTag(0xD1);
    
    /**
     * Defines possible OID states.
     */
    public enum State {
        /**
         * Normally behaving OID, no restriction.
         */
        ENABLED,
        /**
         * One time use credential, restricted to being executed once.
         */
        ENABLED_ONE_USE,
        /**
         * Disabled OID, will always fail AMR evaluation.
         */
        DISABLED
    }

    /**
     * Defines possible OID types.
     */
    public enum Type {
        /**
         * Full OID representation.
         */
        FULL(ENABLED_OID_TAG),
        /**
         * Relative OID representation.
         */
        RELATIVE(RELATIVEOID_TAG);

        private final SeosTag seosTag;

        Type(final SeosTag seosTag) {
            this.seosTag = seosTag;
        }

        final SeosTag seosTag() {
            return seosTag;
        }
    }

    private final Type type;
    private final State state;

    /**
     * Create an OID object from full OID in DER encoded format.
     * 
     * @param derEncodedValue DER encoded full OID value, must not be <code>null</code>.
     */
    public Oid(final byte[] derEncodedValue) {
        // Length is checked after construction because the delegating call must come first; the
        // other constructors do no length check.
        this(Type.FULL, derEncodedValue);

        DataValidator.length(derEncodedValue, 0, MAX_OID_DATA_SIZE, "derEncodedValue");
    }

    /**
     * Create an OID object from the given parameters on its enabled state.
     * 
     * @param oidType OID Type, must not be <code>null</code>.
     * @param derEncodedValue DER encoded OID value, must not be <code>null</code>.
     */
    public Oid(final Type oidType, final byte[] derEncodedValue) {
        this(oidType, derEncodedValue, State.ENABLED);
    }

    /**
     * Create an OID object from the given parameters, including its state.
     * 
     * @param oidType OID Type, must not be <code>null</code>.
     * @param oidState OID State, must not be <code>null</code>.
     * @param derEncodedValue DER encoded OID value, must not be <code>null</code>.
     */
    Oid(final Type oidType, final byte[] derEncodedValue, final State oidState) {
        // A disabled or one-use OID carries the tag of its state, any other the tag of its type.
        super(oidState == State.DISABLED ? DISABLED_OID_TAG
                : oidState == State.ENABLED_ONE_USE ? ENABLED_ONE_TIME_OID_TAG : oidType.seosTag(),
                derEncodedValue, true, AmrObjectPriority.OID_PRIORITY);

        this.type = oidType;
        this.state = oidState;
    }

    /**
     * Returns a new OID instance with the same properties as provided one.
     * 
     * @param oidToCopy OID to copy, must not be <code>null</code>.
     * @return a new copy of the provided OID instance.
     */
    public static Oid copyOf(final Oid oidToCopy) {
        // The data is copied; the copy keeps the type and state of the source.
        return new Oid(oidToCopy.type, Arrays.copyOf(oidToCopy.seosData(), oidToCopy.seosData().length), oidToCopy.state);
    }

    /**
     * Convert OID in dot-notation to the DER encoded format used byte SEOS.
     *
     * @param dotNotation OID dot-notation string.
     * @return DER encoded OID.
     */
    public static Oid fromDotNotation(final String dotNotation) {
        try {
            ASN1ObjectIdentifier objectIdentifier = new ASN1ObjectIdentifier(dotNotation);
            // The DER encoding begins with tag 0x06, which the stream is expected to decode back
            // into an enabled full Oid.
            return (Oid)new SeosInputStream(objectIdentifier.getEncoded("DER")).readObject();

        } catch (IOException e) {
            throw new SeosException("Failed to parse OID dot notation", e);
        }
    }
    
    /**
     * Obtain OID type.
     */
    public final Oid.Type oidType() {
        return this.type;
    }

    /**
     * Obtain OID state.
     */
    public final Oid.State oidState() {
        return this.state;
    }
    
    /**
     * Obtain OID data as HEX string.
     */
    public final String dataAsHex() {
        return HexUtils.toHex(seosData());
    }
    
    /**
     * Defines whether Identifier is active, either {@link State#ENABLED} or {@link State#ENABLED_ONE_USE}.
     * 
     * @return result of state verification.
     */
    public final boolean active() {
        return state == State.ENABLED || state == State.ENABLED_ONE_USE;
    }
    
    /**
     * Defines whether Identifier is a relative OID.
     * 
     * @return result of relative verification.
     */
    public final boolean relative() {
        // Checks the stored tag, which here matches oidType() == RELATIVE.
        return seosTag().tag() == RELATIVEOID_TAG.tag();
    }

    /**
     * @return the OID in dot-notation.
     */
    public final String toDotNotation() {
        // Builds the TLV from the type's tag and data and decodes it back to dot-notation.
        return ASN1ObjectIdentifier.getInstance(new Oid(type, seosData()).tlvEncode()).getId();
    }

    @Override
    public final String toString() {
        return "Oid{"
                + "type=" + type
                + ", state=" + state
                + ", value=" + HexUtils.toHex(seosData())
                + '}';
    }

    /**
     * Maps each of the three OID tags to a state; relative OIDs are not accepted here.
     */
    static class Parser implements Parsable<Oid> {

        @Override
        public Oid parse(final SeosTag tag, final SeosTag nestedTag, final byte[] data) {
            if (tag.equals(ENABLED_OID_TAG)) {
                return new Oid(data);
            } else if (tag.equals(DISABLED_OID_TAG)) {
                return new Oid(Oid.Type.FULL, data, State.DISABLED);
            } else if (tag.equals(ENABLED_ONE_TIME_OID_TAG)) {
                return new Oid(Oid.Type.FULL, data, State.ENABLED_ONE_USE);
            } else {
                throw new IllegalStateException("Oid.Parser can't handle tag: " + tag.toHexString());
            }
        }

        @Override
        public boolean canParse(final SeosTag tag, final SeosTag nestedTag,
                                final byte[] data) {
            return tag.equals(DISABLED_OID_TAG)
                    || tag.equals(ENABLED_OID_TAG)
                    || tag.equals(ENABLED_ONE_TIME_OID_TAG);
        }
    };

}
