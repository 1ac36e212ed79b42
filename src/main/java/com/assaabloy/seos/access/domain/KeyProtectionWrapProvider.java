package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.SymmetricKey;

/**
 * The application's protection of keyset keys when an ADF is serialized.
 */
public interface KeyProtectionWrapProvider {
    /**
     * The result is what AdfDtoEntry stores for a keyset, in place of the raw key.
     */
    AdfKeysetProtectedKey protect(SymmetricKey key);
}
