package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.SymmetricKey;

/**
 * The application's recovery of keyset keys when a serialized ADF is read back.
 */
public interface KeyProtectionUnwrapProvider {
    /**
     * Must reverse KeyProtectionWrapProvider.protect, or the keys read back will differ from those
     * serialized.
     */
    SymmetricKey unwrap(AdfKeysetProtectedKey key);
}
