package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The Adf class represents an Application Data File (ADF).
 * It contains an ordered set of SEOSObjects used for configuring a single instance 
 * of a SEOS component.
 * 
 * Objects may implement {@code AdfAware} causing them to be modified during
 * {@link #toApplicationManagementRequestData(EncryptionAlgorithm, HashAlgorithm, int)}
 * where {@code AdfAware.writtenTo} is invoked 
 * to provide details about the ADF that is being created.
 */
public final class Adf {
    /**
     * Each ADF is wrapped in this tag with a two-byte length.
     */
    private static final SeosTag AMR_TAG = new SeosTag(97);
    /**
     * Tag plus two-byte length prefix, added to offsets passed to AdfAware objects.
     */
    private static final int AMR_TL_SIZE = 4;
    /**
     * Subtracting this turns a key's cleared-constructed tag into the tag form used by an access
     * rule.
     */
    private static final int DF_TO_1F_FILTER = 0xC000;
    private final Oid oid;
    private final Diversifier diversifier;
    /**
     * Ordering and duplicate checks come only from the comparator, so two objects with the same
     * priority and tag number count as one and the second is dropped.
     */
    private final Set<WritableSeosObject> seosObjects = new TreeSet<>(new SeosTagAmrComparator());
    private SymmetricKeyPair kekKeyPair;
    
    /**
     * Constructs an {@code Adf} object with specified state.
     * 
     * Use {@link Adf.Builder} to add ADF objects to and construct the {@code Adf}.
     *
     * @param oid         {@code Oid} for the ADF
     * @param diversifier the {@code Diversifier}
     * @param seosObjects the {@code Collection} of {@code WritableSeosObject}s for the ADF
     * @param getPermissions the GET permissions for this ADF
     * @param putPermissions the PUT permissions for this ADF
     */
    Adf(Oid oid, Diversifier diversifier, Collection<WritableSeosObject> seosObjects,
            AccessListObject getPermissions, AccessListObject putPermissions) {
        DataValidator.notNull(oid, "oid");
        DataValidator.notNull(diversifier, "diversifier");
        DataValidator.notNull(getPermissions, "Get Permissions");
        DataValidator.notNull(putPermissions, "Put Permissions");

        this.oid = oid;
        this.diversifier = diversifier;
        // Oid, Diversifier and both access lists go through the same set, so they are placed by
        // their priority and not by the order they are added.
        this.seosObjects.add(oid);
        this.seosObjects.add(diversifier);
        this.seosObjects.addAll(seosObjects);
        this.seosObjects.add(getPermissions);
        this.seosObjects.add(putPermissions);
    }

    /**
     * Constructs an {@code Adf} handling key protection using specified value.
     * 
     * @param adfDto serialized parent 
     * @param keyProtectionUnwrapProvider provider used for unwrapping key protection
     */
    public Adf(AdfDto adfDto, KeyProtectionUnwrapProvider keyProtectionUnwrapProvider) {
        // Both the OID and the diversifier must be present after deserializing; containsKey
        // rejects input that lacks them.
        final Map<Integer, WritableSeosObject> parsed = adfDto.deserialize(keyProtectionUnwrapProvider);
        DataValidator.containsKey(parsed, Oid.ENABLED_OID_TAG.tag(), "ADF", "OID");
        DataValidator.containsKey(parsed, Diversifier.DIVERSIFIER_TAG.tag(), "ADF", "Diversifier");
        oid = (Oid) parsed.get(Oid.ENABLED_OID_TAG.tag());
        diversifier = (Diversifier) parsed.get(Diversifier.DIVERSIFIER_TAG.tag());
        seosObjects.addAll(parsed.values());
    }
    
    /**
     * Serializes this Adf to a ADFDto, encrypting where necessary
     * 
     * @param keyProtectionWrapProvider protects keys using specified algorithm 
     * @param encryptionAlgorithm encrypting using specified algorithm 
     * @param hashAlgorithm hashing using specified algorithm
     * @return ADFDto with encrypted data
     */
    public AdfDto serialize(KeyProtectionWrapProvider keyProtectionWrapProvider,
            EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm) {
        return AdfDto.serialize(this, keyProtectionWrapProvider, oid, diversifier, encryptionAlgorithm, hashAlgorithm);
    }
    
    /**
     * Returns the data structure for a Application Management Request for the object.     
     * 
     * Calls {@code writtenTo} for the {@code SeosObject}s of this ADF
     * which implement {@code AdfAware}, and protects keysets with the KEK if one has been set.
     * 
     * @param encryptionAlgorithm encryption algorithm passed to {@code AdfAware} objects
     * @param hashAlgorithm hash algorithm passed to {@code AdfAware} objects
     * @param offset amount of bytes this ADF will be offset when written as part of an AMR
     * @return Byte array of ADF data ready for AMR encoding
     */
    public byte[] toApplicationManagementRequestData(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, int offset) {
        final SeosOutputStream stream = new SeosOutputStream();

        for (final WritableSeosObject seosObject : seosObjects) {
            WritableSeosObject objectToWrite = seosObject;
            // The position passed is where this object will sit in the final AMR, counting the
            // already written bytes, the wrapper header and the caller's offset.
            if (objectToWrite instanceof AdfAware) {
                ((AdfAware) objectToWrite).writtenTo(oid, diversifier, encryptionAlgorithm, hashAlgorithm, stream.size() + AMR_TL_SIZE + offset);
            }
            // Keysets are wrapped with the KEK only when one was set through protectWith.
            if (isKekProtected() && seosObject instanceof KeysetObject) {
                ((KeysetObject) objectToWrite).protectWithKek(kekKeyPair);
            }
            // Objects are written in comparator order, so the offsets reported to AdfAware objects
            // match where they end up.
            stream.writeSeosObject(objectToWrite);
        }
        
        final byte[] objects = stream.toByteArray();
        return new FluentOutputStream()
                .write(AMR_TAG.toBytes())
                .writeLength(objects.length, 2)
                .write(objects)
                .toByteArray();
    }

    /**
     * @return ADF OID
     */
    public Oid getOid() {
        return oid;
    }

    /**
     * @return ADF Diversifier
     */
    public Diversifier getDiversifier() {
        return diversifier;
    }

    /**
     * @return ADF {@code WritableSeosObject}s
     */
    public Set<WritableSeosObject> getSeosObjects() {
        // This is a read-only view; later changes to the ADF show through it.
        return Collections.unmodifiableSet(seosObjects);
    }
    
    /**
     * Protect all keys in this Adf with specified key pair.
     * @param kekKeyPair new kek
     */
    public void protectWith(SymmetricKeyPair kekKeyPair) {
        DataValidator.notNull(kekKeyPair, "kekKeyPair");
        // This takes effect only at the next AMR encoding; the objects themselves are not changed
        // here.
        this.kekKeyPair = kekKeyPair;
    }

    private boolean isKekProtected() {
        return kekKeyPair != null;
    }

    private static class SeosTagAmrComparator implements Serializable, Comparator<WritableSeosObject> {
        private static final long serialVersionUID = 1L;

        /**
         * Compares {@code SeosObject}s write priority and sort tag if the priority is the same
         */
        @Override
        public int compare(WritableSeosObject seosObjectA, WritableSeosObject seosObjectB) {
            // Priority is compared first; the tag number only breaks ties.
            if (seosObjectA.amrObjectPriority().priority() == seosObjectB.amrObjectPriority().priority()) {
                return Integer.valueOf(seosObjectA.seosTag().tagNumber())
                        .compareTo(seosObjectB.seosTag().tagNumber());
            }
            return Integer.valueOf(seosObjectA.amrObjectPriority().priority())
                    .compareTo(seosObjectB.amrObjectPriority().priority());
        }
    }
    
    /**
     * {@code Adf} builder used to configure {@code SeosObject}s of the {@code Adf}.
     */
    public static final class Builder {
        private final Map<Integer, WritableSeosObject> seosObjectMap = new HashMap<>();
        private Oid oid;
        private Diversifier diversifier;
        private final AccessListObject.Builder getPermissionsBuilder = new AccessListObject.Builder(AccessListObject.AccessType.GET);
        private final AccessListObject.Builder putPermissionsBuilder = new AccessListObject.Builder(AccessListObject.AccessType.PUT);

        /**
         * Constructs an {@code Adf} builder with specified state.
         * 
         * @param oid {@code Oid} for the {@code Adf}
         * @param diversifier {@code Diversifier} for the {@code Adf}
         * @param seosObjectMap {@code WritableSeosObject}s to include in the builder
         * @param getPermissionsBuilder Permissions builder for GET
         * @param putPermissionsBuilder Permissions builder for PUT
         */
        private Builder(Oid oid, Diversifier diversifier, Map<Integer, WritableSeosObject> seosObjectMap
                , AccessListObject.Builder getPermissionsBuilder, AccessListObject.Builder putPermissionsBuilder) {
            this.oid = oid;
            this.diversifier = diversifier;
            // The new builder gets its own map and its own rule lists, so changes to a copy do not
            // reach the original.
            this.seosObjectMap.putAll(seosObjectMap);
            this.getPermissionsBuilder.addAccessRules(getPermissionsBuilder.accessRules());
            this.putPermissionsBuilder.addAccessRules(putPermissionsBuilder.accessRules());
        }

        /**
         * Constructs an empty, un-initialized {@code Adf} builder
         */
        public Builder() {
            // No constructor arguments by default
        }

        /**
         * Returns a copy of this builder. 
         * 
         * Used for building multiple distinct {@code Adf}s from one Builder with different object sets.
         * 
         * @return A copy of this builder
         */
        public Builder copy() {
            return new Builder(oid, diversifier, seosObjectMap, getPermissionsBuilder, putPermissionsBuilder);
        }

        /**
         * Builds a new {@code Adf} containing all {@code SeosObject}s in this builder
         * and any object added implicitly such as Oid and Diversifier.
         * 
         * @return newly built {@code Adf}
         */
        public Adf build() {
            // A null Oid or Diversifier is only rejected here, by the Adf constructor.
            return new Adf(oid, diversifier, seosObjectMap.values()
                    ,getPermissionsBuilder.build(), putPermissionsBuilder.build());
        }

        /**
         * Sets the OID of this builder.
         * Overwrites any existing OID
         * 
         * @param oid OID object to set
         * @return this builder
         */
        public Builder withOid(Oid oid) {
            this.oid = oid;
            return this;
        }

        /**
         * Sets the diversifier of this builder.
         * Overwrites any existing Diversifier
         * 
         * @param diversifier Diversifier object to set
         * @return this builder
         */
        public Builder withDiversifier(Diversifier diversifier) {
            this.diversifier = diversifier;
            return this;
        }
        
        /**
         * Append a {@code WritableSeosObject} to this builder.
         *
         * @param seosObject {@code SeosObject} object to append
         * @param getPermissions GET permission for the {@code SeosObject}
         * @param putPermissions PUT permission for the {@code SeosObject}
         * @return this builder
         */
        public Builder withSeosObject(WritableSeosObject seosObject, List<? extends Permission> getPermissions, List<? extends Permission> putPermissions) {
            addSeosObject(seosObject, getPermissions, putPermissions);
            return this;
        }

        /**
         * Append all {@code WritableSeosObject}s to this builder.
         *
         * @param seosObjects collection of {@code SeosObject}s to append
         * @param getPermissions GET permissions for the {@code SeosObject}
         * @param putPermissions PUT permissions for the {@code SeosObject}
         * @return this builder
         */
        public Builder withSeosObjects(List<? extends WritableSeosObject> seosObjects, List<Permission> getPermissions, List<Permission> putPermissions) {
            for (WritableSeosObject seosObject : seosObjects) {
                withSeosObject(seosObject, getPermissions, putPermissions);
            }
            return this;
        }
               
        public Builder withAdditionalAccessRights(SeosTag seosTag, List<? extends Permission> getPermissions, List<? extends Permission> putPermissions) {
            // Each call adds a rule to both lists; a tag already present in either list raises an
            // exception, so a tag cannot be given twice.
            getPermissionsBuilder.addAccessRule(new AccessRule(seosTag, getPermissions));
            putPermissionsBuilder.addAccessRule(new AccessRule(seosTag, putPermissions));
            return this;
        }
        
        public Builder withTerminalAkeAccessRights(KeyNumber keyNumber, List<? extends Permission> putPermissions) {
            // Only a PUT rule is added for the key, using its tag converted with DF_TO_1F_FILTER.
            putPermissionsBuilder.addAccessRule(
                    new AccessRule(new SeosTag(keyNumber.seosTag().tagClearConstructed() - DF_TO_1F_FILTER)
                    , putPermissions));
            return this;
        }
        
        public Builder withCoreAdministrationPermissions(List<? extends Permission> putPermissions) {
            // GET is given an empty list, and an empty rule encodes to nothing, so only PUT rights
            // reach the card.
            return withAdditionalAccessRights(
                    SeosConstants.INS_CORE_ADMINISTRATION_PERMISSION_TAG, Collections.<Permission>emptyList(), putPermissions);
        }

        public Builder withAdfManagementPermissions(List<Permission> putPermissions) {
            return withAdditionalAccessRights(
                   SeosConstants.ADD_REMOVE_ADF_PERMISSION_TAG , Collections.<Permission>emptyList(), putPermissions);
        }

        private void addSeosObject(WritableSeosObject seosObject, List<? extends Permission> getPermissions, List<? extends Permission> putPermissions) {
            int tagNumber = seosObject.seosTag().tagNumber();
            
            // Duplicate tag numbers are rejected before anything is stored, so a failed call
            // leaves the map unchanged.
            verifyNoDuplicateObjects(tagNumber);
            seosObjectMap.put(tagNumber, seosObject);
            // Rules can also clash on cleared-constructed tag; that check runs after the object is
            // already in the map.
            getPermissionsBuilder.addAccessRule(new AccessRule(seosObject.seosTag(), getPermissions));
            putPermissionsBuilder.addAccessRule(new AccessRule(seosObject.seosTag(), putPermissions));
        }

        private void verifyNoDuplicateObjects(int seosTagNumber) {
            if (seosObjectMap.containsKey(seosTagNumber)) {
                throw new IllegalArgumentException("Tag number " + seosTagNumber + " already exists in this ADF");
            }
        }
    }
}
