/*
 * Selects the global ADF with a response under a privacy keyset, identified only by its key
 * reference, and turns the protected answer into a SelectionResult through the same parsing used
 * for privacy ADF selection.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.util.HexUtils;

class SelectGdfWithPrivacy implements Command<SelectionResult> {

    private final PrivacyKeyset privacyKeyset;

    SelectGdfWithPrivacy(PrivacyKeyset privacyKeyset) {
        this.privacyKeyset = privacyKeyset;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return SeosApduFactory.selectGlobalAdfWithResponseCommand(privacyKeyset.keyReference());
    }

    @Override
    public SelectionResult parseResponse(byte[] responseData) {
        // The selection passed to createCommand plays no part; the result comes entirely from the
        // card's response and the privacy keys.
        return PrivacyUtils.parseSelectResponse(privacyKeyset, responseData);
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder("Select GDF with Privacy {")
                .append("privacyKeyset=")
                .append(HexUtils.toHex(privacyKeyset.keyReference()))
                .append('}')
                .toString();
    }
}
