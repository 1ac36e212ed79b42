/*
 * Pairs one object tag with the permissions granted on it and encodes them as the tag with its
 * constructed bit cleared, a one-byte count, then one qualifier byte per permission. Equality and
 * hashing use only the cleared tag, which lets builders spot a repeated tag.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class AccessRule {
    
    private final SeosTag tag;
    private final List<? extends Permission> permissions;

    AccessRule(SeosTag tag, List<? extends Permission> permissions) {
        DataValidator.notNull(tag, "seosTag");
        DataValidator.notNull(permissions, "permissions");
        this.tag = tag;
        this.permissions = permissions;
        // Sorts the caller's list in place, so the encoded permission order does not depend on the
        // order of input.
        Collections.sort(this.permissions, new PermissionComparator());
    }

    final byte[] encode() {
        // Without permissions nothing is written, not even the tag.
        if (permissions.isEmpty()) {
            return new byte[] {};
        }

        // The permission count is cast to a byte for the length field.
        final FluentOutputStream outputStream = new FluentOutputStream().write(tag.tagDataClearedConstructed())
                .writeLength((byte) permissions.size());
        
        for (final Permission permission : permissions) {
            outputStream.write(permission.dataReferenceQualifier());
        }

        return outputStream.toByteArray();
    }

    final SeosTag getTag() {
        return tag;
    }

    final List<? extends Permission> getPermissions() {
        return permissions;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AccessRule that = (AccessRule) o;

        // Equality ignores permissions; hashCode uses the same cleared-constructed tag.
        return this.tag.tagClearConstructed() == that.tag.tagClearConstructed();
    }

    @Override
    public final int hashCode() {
        return tag.tagClearConstructed();
    }
    
    private static class PermissionComparator implements Comparator<Permission> {
        @Override
        public int compare(Permission o1, Permission o2) {
            // Masking with 0xFF sorts by unsigned value: qualifiers 0x81 and 0x02 compare as 129
            // and 2, so 0x02 comes first, while a signed compare would put 0x81 (-127) first.
            return   Integer.valueOf(0xFF &o1.dataReferenceQualifier()).compareTo(0xFF & o2.dataReferenceQualifier());
        }
    }
}
