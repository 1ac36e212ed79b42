package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Clears the card's file system; the session closes after it.
 */
public class ResetFilesystemCommand extends VoidResultCommand {

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        // No data and no Le. Like every VoidResultCommand, it may go under secure messaging.
        return SeosApduFactory.clearFileSystemCommand();
    }
}
