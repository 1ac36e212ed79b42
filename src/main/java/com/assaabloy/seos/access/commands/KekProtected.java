package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * A command whose content is wrapped with the session's key-encryption key.
 */
public interface KekProtected {
    /**
     * Takes the key-encryption key that wraps this command's content.
     */
    void protect(SymmetricKeyPair kek);
}
