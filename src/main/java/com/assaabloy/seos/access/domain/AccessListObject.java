/*
 * Holds, per object tag, the permissions granted for one access type (GET or PUT) and encodes them
 * as one access-list object inside an ADF. Rules sit in a map keyed by each tag's
 * tagClearConstructed value, so a later rule with an equal key replaces the earlier one. seosData
 * sorts the rules by raw tag and concatenates each rule's encoding. Parser reads that layout back
 * with one permission per data byte, and Builder collects rules and rejects duplicate tags before
 * construction.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@code AccessListObject} describes the ADF and object permissions for the different
 * access types (Get and Put).
 */
public final class AccessListObject extends WritableSeosObjectBase {
    
    /**
     * Keyed by tagClearConstructed, so any two tags with equal cleared values share one entry.
     */
    private final Map<Integer, AccessRule> accessRules = new HashMap<>();
    private final AccessType type;

    /**
     * Constructs a new (un-initialized) {@code AccessListObject} object.
     */
    public AccessListObject(AccessType accessType) {
        this(accessType, Collections.<AccessRule> emptyList());
    }

    /**
     * Constructs a new {@code AccessListObject} object with specified access
     * rules.
     *
     * @param accessRules the collection of access rules
     */
    AccessListObject(AccessType accessType, final List<AccessRule> accessRules) {
        // The base gets empty data because seosData is overridden to build the bytes from the
        // rules; ACCESS_LIST_PRIORITY sets where Adf's comparator places this object among the
        // others.
        super(accessType.seosTag(), new byte[] {}, false, AmrObjectPriority.ACCESS_LIST_PRIORITY);
        type = accessType;
        
        for (final AccessRule accessRule : accessRules) {
            // With duplicate keys the last rule in the list wins.
            this.accessRules.put(accessRule.getTag().tagClearConstructed(), accessRule);
        }
    }

    public AccessType getType() {
        return type;
    }
    
    /**
     * Returns the {@link Permission}s for the specified {@link SeosTag}.
     *
     * @param seosTag the {@link SeosTag} in question
     * @return {@link Permission}s for the specified {@link SeosTag}
     */
    public List<? extends Permission> getPermissionsForTag(SeosTag seosTag) {
        // Uses the same cleared key as the map, so a lookup finds the rule whatever form the
        // stored tag had, as long as the cleared values match.
        if (accessRules.containsKey(seosTag.tagClearConstructed())) {
            return accessRules.get(seosTag.tagClearConstructed()).getPermissions();
        } else {
            // An unknown tag yields a new empty mutable list, never null.
            return new ArrayList<>();
        }
    }
    
    public void setPermissionsForTag(SeosTag seosTag, List<Permission> permissions) {
        // Overwrites any rule with the same cleared key; AccessRule's constructor sorts the given
        // list in place.
        accessRules.put(seosTag.tagClearConstructed(), new AccessRule(seosTag, permissions));
    }

    @Override
    public byte[] seosData() {
        final FluentOutputStream stream = new FluentOutputStream();
        final List<AccessRule> sortedList = new ArrayList<>(accessRules.values());
        
        // HashMap iteration order is unspecified, so sorting by raw tag value keeps the encoded
        // bytes stable: tags 0x5F and 0x41 are written as 0x41 then 0x5F.
        Collections.sort(sortedList, new  Comparator<AccessRule>() {
            @Override
            public int compare(AccessRule o1, AccessRule o2) {
                return Integer.valueOf(o1.getTag().tag()).compareTo(o2.getTag().tag());
            }
        });
       
        for (final AccessRule accessRule : sortedList) {
            // A rule with no permissions encodes to zero bytes, so its tag is absent from the
            // output.
            stream.write(accessRule.encode());
        }
        return stream.toByteArray();
    }

    static class Parser implements Parsable<AccessListObject> {
        @Override
        public AccessListObject parse(final SeosTag seosTag, final SeosTag parentTag, final byte[] seosData) {
            final SeosInputStream stream = new SeosInputStream(seosData);
            final List<AccessRule> accessRules = new ArrayList<>();
            SeosObject seosObject;
            try {
                // readRawObject returns null once the data is used up, which ends the loop; empty
                // data gives an empty rule list.
                while ((seosObject = stream.readRawObject()) != null) {
                    accessRules.add(new AccessRule(seosObject.seosTag(), parsePermissions(seosObject.seosData())));
                }
            } catch (IOException e) {
                // The checked IOException is rethrown as the unchecked SeosException.
                throw new SeosException("Failed to parse access rules", e);
            }
            return new AccessListObject(getAccessType(seosTag), accessRules);
        }
        
        @Override
        public boolean canParse(SeosTag seosTag, SeosTag parentTag, byte[] seosData) {
            if (seosTag.equals(AccessType.GET.seosTag()) || seosTag.equals(AccessType.PUT.seosTag())) {
                return true;
            }
            return false;
        }
        
        /**
         * Any tag other than GET's maps to PUT; canParse admits only these two tags.
         */
        private AccessType getAccessType(SeosTag seosTag) {
            if (seosTag.equals(AccessType.GET.seosTag())) {
                return AccessType.GET;
            } else {
                return AccessType.PUT;
            }
        }
        
        private List<Permission> parsePermissions(byte[] data) {
            List<Permission> permissions = new ArrayList<>();
            
            for (int i = 0; i < data.length; i++) {
                permissions.add(parsePermission(data[i]));
            }
            
            return permissions;
        }
        
        private Permission parsePermission(byte data) {
            try {
                // parseValue signals an unknown byte with EnumConstantNotPresentException, so
                // every byte becomes some permission.
                return InterfacePermission.parseValue(data);
            } catch (EnumConstantNotPresentException e) {
                // Not an interface permission, so treat it as a key permission
                return KeyPermission.fromData(data);
            }
        }
    }

    static class Builder {
        private AccessType accessType;
        private List<AccessRule> accessRules = new ArrayList<>();
        
        public Builder(AccessType accessType) {
            this.accessType = accessType;
        }

        public Builder addAccessRules(Collection<AccessRule> accessRules) {
            for (final AccessRule accessRule : accessRules) {
                addAccessRule(accessRule);
            }
            return this;
        }

        public Builder addAccessRule(AccessRule accessRule) {
            // contains relies on AccessRule.equals, which compares cleared tags only, so a second
            // rule for the same tag throws even when its permissions differ.
            if (this.accessRules.contains(accessRule)) {
                throw new IllegalArgumentException(
                        "Permissions has already been defined for tag " + accessRule.getTag().toHexString());
            }

            this.accessRules.add(accessRule);
            return this;
        }

        public List<AccessRule> accessRules() {
            // This returns the live list, not a copy; Adf.Builder's copy constructor reads it to
            // replay the rules into a new builder.
            return accessRules;
        }

        public AccessListObject build() {
            return new AccessListObject(accessType, accessRules);
        }
    }

    /**
     * Defines the access type relative to an object
     */
    public enum AccessType {
        /**
         * Access type for read operations
         */
        GET(new SeosTag(65390)),

        /**
         * Access type for write-operations
         */
        PUT(new SeosTag(65391));

        private SeosTag seosTag;

        AccessType(SeosTag seosTag) {
            this.seosTag = seosTag;
        }

        /**
         * Returns the tag associated with this access type.
         *
         * @return seosTag
         */
        public SeosTag seosTag() {
            return seosTag;
        }
    }
}
