package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * The keys of mutual authentication with the selected ADF.
 */
public interface SymmetricAuthenticationKeyset {
    /**
     * Goes into P2 of each GENERAL AUTHENTICATE built with this keyset, for the challenge and the
     * counter announcement alike.
     */
    byte keyReference();

    /**
     * @return the keys for the ADF and diversifier that the selection gave.
     */
    SymmetricKeyPair authenticationKeys(SelectionResult selectionResult);

    /**
     * @return whether the key is the card's global one, whose authentication outlives a new
     * selection.
     */
    boolean isGlobalKeyReference();
}
