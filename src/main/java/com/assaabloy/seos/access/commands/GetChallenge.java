/*
 * Builds the GENERAL AUTHENTICATE that asks for the card's challenge under the keyset's key
 * reference, and extracts the challenge value from the card's cryptogram answer.
 */
package com.assaabloy.seos.access.commands;

import crypto.AuthCryptogram;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * GENERAL AUTHENTICATE asking for the card's challenge (RND.ICC).
 */
class GetChallenge implements Command<byte[]> {

    private final SymmetricAuthenticationKeyset keyset;

    GetChallenge(SymmetricAuthenticationKeyset keyset) {
        this.keyset = keyset;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return SeosApduFactory.mutualAuthenticationCommand(keyset.keyReference(),
                AuthCryptogram.challengeRequest().toBytes());
    }

    @Override
    public byte[] parseResponse(byte[] responseData) {
        // Only the value of the challenge TLV is returned; other elements of the answer are
        // dropped.
        return AuthCryptogram.parse(responseData).getTlvValue(AuthCryptogram.CHALLENGE_TAG);
    }

    @Override
    public boolean supportsSecureMessaging() {
        // Sent in the clear, without secure messaging.
        return false;
    }
}
