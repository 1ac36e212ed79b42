package com.assaabloy.seos.access;

import app.crypto.SessionCrypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.commands.PseudoRandomAuthentication;
import com.assaabloy.seos.access.commands.SelectionCommands;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.InvalidCounterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds offline scripts of APDU commands for a SEOS session and processes their results.
 */
public class SeosOfflineScript {

    /**
     * Only used to gate the hex conversion of commands and results while generating and
     * processing.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SeosOfflineScript.class);

    /**
     * Setup commands come first, in the same order as the numbers used as keys in commandStates
     * and commandPhases.
     */
    private final List<ScriptCommand> scriptCommands = new ArrayList<>();
    private SelectionResult selectionResult;
    private final boolean requireSecureMessaging;
    private SessionCrypto sessionCrypto = null;
    private ApduCommandResponseContext context = null;
    private State state = State.CREATING;

    /**
     * Keyed by setup command number; a missing key marks a command added with addScriptCommand,
     * whose result is returned to the caller.
     */
    private final Map<Integer, Command> commandStates = new HashMap<>();
    /**
     * Maps a setup command number to the phase reported when processing its result fails.
     */
    private final Map<Integer, SessionException.Phase> commandPhases = new HashMap<>();

    /**
     * Creates an offline script builder with the setup commands given by the specified parameters.
     *
     * @param parameters the session parameters that affect the setup commands of the script.
     */
    public SeosOfflineScript(ScriptParameters parameters) {
        this.requireSecureMessaging = parameters.isRequireSecureMessaging();
        // Setup commands are numbered 0, 1, ... in script order. Without the applet select, the DF
        // select is 0 instead of 1.
        int commandNo = 0;

        if (parameters.isSelectApplet()) {
            Command selectSeos = SelectionCommands.selectSeosByAID();
            addSetupCommand(selectSeos, commandNo++, SessionException.Phase.SELECT_SEOS);
        }
        addSetupCommand(selectCommand(parameters), commandNo++, SessionException.Phase.SELECT_DF);

        if (parameters.getSymmetricAuthenticationKeyset() != null) {
            // Set before the get-challenge command is built, so it and the authentication command
            // capture this selection result in their ScriptCommand.
            this.selectionResult = parameters.selectionResult();
            Command getChallenge = SelectionCommands.generalAuthenticatePseudoRandomGetChallenge(
                    parameters.getSymmetricAuthenticationKeyset(), (short)parameters.getCounter(), this.selectionResult);

            // Both authentication commands are added before sessionCrypto is set, so they are
            // recorded without session crypto.
            addSetupCommand(getChallenge, commandNo++, SessionException.Phase.AUTHENTICATION);
            Command pseudoRandomAuthentication = SelectionCommands.generalAuthenticatePseudoRandomAuthentication(
                    parameters.getSymmetricAuthenticationKeyset(),
                    parameters.getCounter(),
                    this.selectionResult,
                    !parameters.isUseTestVectors());

            // The last setup command takes the current number without incrementing, since no
            // further setup command follows it.
            addSetupCommand(pseudoRandomAuthentication, commandNo, SessionException.Phase.AUTHENTICATION);
            // Parsing with null derives the session crypto offline. Commands added later with
            // addScriptCommand are secured with it.
            this.sessionCrypto = (SessionCrypto) pseudoRandomAuthentication.parseResponse(null);
            this.sessionCrypto.initKek(parameters.kekKeyPair());
        }
    }

    /**
     * Creates an offline script builder from a previously established session.
     *
     * @param selectionResult the selected result for the session.
     * @param requireSecureMessaging whether secure messaging should be used when adding commands.
     * @param sessionCrypto the session crypto used to secure commands, may be <code>null</code>.
     */
    public SeosOfflineScript(SelectionResult selectionResult, boolean requireSecureMessaging, SessionCrypto sessionCrypto) {
        this.selectionResult = selectionResult;
        this.requireSecureMessaging = requireSecureMessaging;
        this.sessionCrypto = sessionCrypto;
    }

    /**
     * Add a command to the script. The returned result must be handled when processing the script result.
     *
     * @param command the command to add to the script.
     * @return this script to allow chaining.
     */
    public SeosOfflineScript addScriptCommand(Command command) {
        // Commands can only be added before generateScript; processing also moves the state past
        // CREATING.
        if (state != State.CREATING) {
            throw new IllegalStateException("The script has already been committed");
        }

        addSessionCommand(command);
        return this;
    }

    /**
     * Commits the script whereafter no more commands can be added.
     *
     * @return a list of APDUs to send in order to the reader.
     */
    public List<ApduCommand> generateScript() {
        // A script can be generated once, and never after its results were processed.
        if (state == State.PROCESSED) {
            throw new IllegalStateException("Script has already been executed");
        }
        if (state == State.GENERATED) {
            throw new IllegalStateException("The script has already been generated");
        }
        state = State.GENERATED;

        List<ApduCommand> script = new ArrayList<>();
        for (ScriptCommand scriptCommand : scriptCommands) {
            // Each command gets its own response context built from the crypto captured when it
            // was added, so setup commands and session commands can be secured differently.
            ApduCommandResponseContext responseContext =
                    new ApduCommandResponseContext(scriptCommand.sessionCrypto());

            // One command can become several APDUs when chained, so the APDU count can exceed the
            // command count.
            List<ApduCommand> apduCommands = responseContext.chainAndSecureCommand(
                    scriptCommand.command(), scriptCommand.selectionResult(), scriptCommand.isRequireSecureMessaging());

            script.addAll(apduCommands);
        }

        // The KEK is released only after every KekProtected command was added, because
        // addScriptCommand applies it at add time.
        if (this.sessionCrypto != null) {
            this.sessionCrypto.releaseKek();
        }
        return script;
    }

    /**
     * Processes the result of a generated script. <code>apduCommands</code> must be supplied in order to handle
     * pseudo random authentication commands. <code>apduCommands</code> and <code>apduResults</code> must be in
     * the same order so that a certain command produced a certain result.
     *
     * Only the results of commands added with {@link #addScriptCommand(Command)} are returned.
     *
     * @param apduCommands the APDU commands that were part of this generated script.
     * @param apduResults the corresponding APDU results.
     * @return the result for each command.
     * @throws SessionException if processing the results of a setup command fails.
     */
    public List<CommandResult<byte[]>> processScriptResult(List<ApduCommand> apduCommands, List<ApduResult> apduResults) throws SessionException {
        // Set before validation, so even a failed call blocks later generation and adding.
        state = State.PROCESSED;

        if (apduResults == null) {
            throw new IllegalArgumentException("apduResults must not be null");
        }

        List<CommandResult<byte[]>> commandResults = new ArrayList<>();
        int commandIndex = 0;
        // Starts from the crypto known at construction. handleInitCommand replaces it once the
        // authentication result is seen.
        context = new ApduCommandResponseContext(this.sessionCrypto);

        // commandIndex follows logical commands, not APDUs. It advances only when a response is
        // not partial, so it matches the setup numbers only while each setup command is one APDU.
        for (ApduResult apduResult : apduResults) {
            try {
                // apduCommands.get throws IndexOutOfBoundsException when there are more results
                // than commands; that is rethrown, or wrapped with the phase when the index is a
                // setup number.
                PartialCommandResult partialCommandResult = context.appendAndDecryptResponse(
                        apduCommands.get(commandIndex), apduResult);

                if (partialCommandResult.state() == PartialCommandResult.State.FULL) {
                    // only return results for task commands
                    Command command = commandStates.get(commandIndex);
                    CommandResult<byte[]> commandResult = partialCommandResult.result();
                    if (command == null) {
                        commandResults.add(commandResult);
                    }
                    else {
                        handleInitCommand(command, apduCommands.get(commandIndex), commandResult);
                    }
                }

                if (partialCommandResult.state() != PartialCommandResult.State.PARTIAL_RESPONSE) {
                    commandIndex++;
                }
            }
            catch (InvalidCounterException ice) {
                // The card reports the counter it expected, so the caller can rebuild the script
                // with that counter.
                throw new AuthenticationCounterException(ice.expectedCounter());
            }
            catch (RuntimeException re) {
                // Only failures on setup commands become a SessionException; failures on session
                // commands are rethrown unchanged.
                SessionException.Phase phase = commandPhases.get(commandIndex);
                if (phase != null) {
                    throw new SessionException(phase, "Failed to process script results", re);
                }
                else {
                    throw re;
                }
            }
        }

        return commandResults;
    }

    private void handleInitCommand(Command command, ApduCommand apduCommand, CommandResult<byte[]> commandResult) {
        // The IFD randoms must be taken from the sent APDU before parsing the response, so the
        // session crypto matches what was sent.
        if (command instanceof PseudoRandomAuthentication) {
            PseudoRandomAuthentication randomAuthentication = (PseudoRandomAuthentication) command;
            randomAuthentication.initIfdRandomsFromApduCommand(apduCommand);
            this.sessionCrypto = (SessionCrypto) command.parseResponse(commandResult.responseData());
            // Later responses are decrypted with the crypto from the card's authentication reply.
            this.context = new ApduCommandResponseContext(this.sessionCrypto);
        }
        else {
            command.parseResponse(commandResult.responseData());
        }
    }

    /**
     * Returns the session keys that are used in this script to secure APDUs.
     *
     * @return the session keys used in this script, or <code>null</code> if there is no session crypto.
     */
    public SessionEstablishmentResult sessionKeys() {
        return this.sessionCrypto != null ? this.sessionCrypto.getEstablishmentResult() : null;
    }

    /**
     * Package-private so SeosOfflineScriptParser can tell setup commands from session commands by
     * index.
     */
    Map<Integer, Command> commandStates() {
        return commandStates;
    }

    private enum State {
        CREATING,
        GENERATED,
        PROCESSED
    }

    // Private methods

    private void addSetupCommand(Command command, int commandNo, SessionException.Phase phase) {
        // Captures the current selection result, crypto and messaging flag, so a later change of
        // these fields does not alter commands already added.
        this.scriptCommands.add(new ScriptCommand(command, this.selectionResult, this.sessionCrypto, this.requireSecureMessaging));
        this.commandStates.put(commandNo, command);
        this.commandPhases.put(commandNo, phase);
    }

    private void addSessionCommand(Command command) {
        // The KEK is applied when the command is added, before generateScript releases it.
        if (command instanceof KekProtected && this.sessionCrypto != null) {
            this.sessionCrypto.applyKek((KekProtected) command);
        }
        this.scriptCommands.add(new ScriptCommand(command, this.selectionResult, this.sessionCrypto, this.requireSecureMessaging));
    }

    private Command selectCommand(ScriptParameters parameters) {
        // EMPTY, and any other type not listed, is rejected here, unlike in SessionImpl.select.
        switch (parameters.getSelect().type()) {
            case ADF:
                return SelectionCommands.selectAdfWithPrivacy(parameters.getPrivacyKeyset(), parameters.getSelect().adfOid(),
                        parameters.getSelect().additionalAdfOids());
            case EXTENDED_ADF:
                return SelectionCommands.extendedSelectAdfWithPrivacy(parameters.getPrivacyKeyset(), parameters.getSelect().adfOid(),
                        parameters.getSelect().additionalAdfOids());
            case GDF:
                return SelectionCommands.selectGdfWithPrivacy(parameters.getPrivacyKeyset());
            default:
                throw new IllegalStateException("Unknown selection type");
        }
    }

    // Private classes

    private static class ScriptCommand {
        private final Command command;
        private final SelectionResult selectionResult;
        private final SessionCrypto sessionCrypto;
        private final boolean requireSecureMessaging;

        ScriptCommand(Command command, SelectionResult selectionResult, SessionCrypto sessionCrypto, boolean requireSecureMessaging) {
            this.command = command;
            this.selectionResult = selectionResult;
            this.sessionCrypto = sessionCrypto;
            this.requireSecureMessaging = requireSecureMessaging;
        }

        Command command() {
            return command;
        }

        SelectionResult selectionResult() {
            return selectionResult;
        }

        SessionCrypto sessionCrypto() {
            return sessionCrypto;
        }

        boolean isRequireSecureMessaging() {
            return requireSecureMessaging;
        }
    }
}
