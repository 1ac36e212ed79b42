package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.TerminalAkeParameters;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Runs in a terminal's session and opens a session with a card through it; the session runs
 * the exchange itself instead of sending this command.
 */
public class AkeInTerminalModeCommand implements Command<Session> {

    private final TerminalAkeParameters parameters;

    public AkeInTerminalModeCommand(TerminalAkeParameters parameters) {
        this.parameters = parameters;
    }

    public TerminalAkeParameters getParameters() {
        return parameters;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        // Both methods throw, so a session that tries to send this as an APDU gets an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Executed by the session");
    }

    @Override
    public Session parseResponse(byte[] responseData) {
        throw new UnsupportedOperationException("Executed by the session");
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }
}
