/*
 * Builds a plain SELECT of the global ADF, sent without secure messaging; its answer is read as
 * null through the void-result base class.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Plain SELECT of the global ADF, without a privacy-protected answer.
 */
class SelectGdf extends VoidResultCommand {

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        return SeosApduFactory.selectGlobalAdfWithResponseCommand((byte) 0);
    }

    @Override
    public boolean supportsSecureMessaging() {
        // Overrides the base class, which would otherwise send the command under secure messaging.
        return false;
    }
}
