/*
 * The caller first calls chainAndSecureCommand, sends the returned APDUs in order and feeds every
 * response to appendAndDecryptResponse. The index walks the APDU list so that each response is
 * paired with the APDU it answers. Calling chainAndSecureCommand again replaces the list and
 * restarts the index.
 */
package com.assaabloy.seos.access;

import app.crypto.SessionCrypto;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import java.util.List;

/**
 * Runs one command through a response context and reads its answer with the command.
 * @param <T> what the answer is read as
 */
class SingleCommandResponseParser<T> {

    private final ApduCommandResponseContext context;
    private final boolean requireSecureMessaging;
    private List<ApduCommand> apdus;
    /**
     * The index advances only when a response ends an APDU, not on 61xx, because GET RESPONSE
     * answers still belong to that APDU.
     */
    private int apduIndex;

    SingleCommandResponseParser(SessionCrypto sessionCrypto, boolean requireSecureMessaging) {
        this.context = new ApduCommandResponseContext(sessionCrypto);
        this.requireSecureMessaging = requireSecureMessaging;
    }

    List<ApduCommand> chainAndSecureCommand(Command<T> command, SelectionResult selectionResult) {
        apdus = context.chainAndSecureCommand(command, selectionResult, requireSecureMessaging);
        apduIndex = 0;
        return apdus;
    }

    PartialCommandResult<T> appendAndDecryptResponse(Command<T> command, ApduResult apduResult) {
        // chainAndSecureCommand has to come first, because apdus is null until it runs.
        PartialCommandResult<byte[]> partial = context.appendAndDecryptResponse(apdus.get(apduIndex), apduResult);
        if (partial.state() == PartialCommandResult.State.PARTIAL_RESPONSE) {
            return new PartialCommandResult<>(partial.state(), null);
        }
        apduIndex++;
        CommandResult<byte[]> raw = partial.result();
        // A chained piece or a non-success status carries only the status word; parseResponse runs
        // only on a complete, successful answer.
        if (partial.state() == PartialCommandResult.State.PARTIAL_COMMAND
                || raw.status() != CommandResult.Status.SUCCESS) {
            return new PartialCommandResult<>(partial.state(), new CommandResult<T>(raw.statusWord()));
        }
        return new PartialCommandResult<>(partial.state(),
                new CommandResult<>(raw.statusWord(), command.parseResponse(raw.responseData())));
    }
}
