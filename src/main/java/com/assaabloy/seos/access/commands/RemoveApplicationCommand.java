/*
 * Asks the card to remove the application identified by the given Oid; the command has no result
 * and ignores the selection passed to createCommand.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

class RemoveApplicationCommand extends VoidResultCommand {

    private final Oid oidToRemove;

    RemoveApplicationCommand(Oid oidToRemove) {
        this.oidToRemove = oidToRemove;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        // No data is set here; the factory call alone produces the command.
        return SeosApduFactory.removeApplicationCommand(oidToRemove);
    }

    @Override
    public String toString() {
        return new StringBuilder("Remove Application {")
                .append("oid=")
                .append(oidToRemove)
                .append('}')
                .toString();
    }
}
