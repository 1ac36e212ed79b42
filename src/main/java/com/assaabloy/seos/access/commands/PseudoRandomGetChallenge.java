/*
 * Builds the GENERAL AUTHENTICATE that announces a pseudo-random counter under the keyset's key
 * reference. Before returning, it checks the counter the card answers with against the announced
 * one.
 */
package com.assaabloy.seos.access.commands;

import crypto.AuthCryptogram;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.InvalidCounterException;

/**
 * GENERAL AUTHENTICATE announcing the counter of a pseudo-random authentication. The card
 * answers with the lowest counter it accepts; a higher one than announced means the script is
 * stale.
 */
class PseudoRandomGetChallenge implements Command<byte[]> {

    private final SymmetricAuthenticationKeyset keyset;
    private final short counter;

    PseudoRandomGetChallenge(SymmetricAuthenticationKeyset keyset, short counter, SelectionResult selectionResult) {
        this.keyset = keyset;
        this.counter = counter;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return SeosApduFactory.mutualAuthenticationCommand(keyset.keyReference(),
                AuthCryptogram.counterAnnouncement(counter).toBytes());
    }

    @Override
    public byte[] parseResponse(byte[] responseData) {
        byte[] expected = AuthCryptogram.parse(responseData).getTlvValue(AuthCryptogram.COUNTER_TAG);
        // The first two bytes of the counter TLV are read as an unsigned big-endian number, so 01
        // 02 gives 258.
        int expectedCounter = ((expected[0] & 0xFF) << 8) | (expected[1] & 0xFF);
        // The announced short is masked to 0..65535 so that values above 0x7FFF compare as
        // unsigned. For example, announcing 5 and receiving 00 07 throws with 7, while receiving
        // 00 03 or 00 05 returns.
        if (expectedCounter > (counter & 0xFFFF)) {
            throw new InvalidCounterException(expectedCounter);
        }
        // The raw counter bytes are returned, not the parsed number.
        return expected;
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }
}
