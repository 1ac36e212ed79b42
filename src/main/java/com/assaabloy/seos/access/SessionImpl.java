/*
 * Runs SEOS commands over an ApduConnection and keeps the state of one card session.
 * establishSession and reSelect first select a file through execute, dropping a non-global
 * authentication left from an earlier selection. They then authenticate with a mutual
 * authentication template whose SessionCrypto secures later commands. execute wraps each command
 * into APDUs with a SingleCommandResponseParser, sends them while following more-data statuses,
 * and feeds every reply back to the same parser. State-changing methods are synchronized, while
 * isOpen is volatile so close and isOpen need no lock.
 */
package com.assaabloy.seos.access;

import app.crypto.SessionCryptoFactory;
import app.crypto.SessionCrypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.MutualAuthenticationFactory;
import com.assaabloy.seos.access.auth.MutualAuthenticationTemplate;
import com.assaabloy.seos.access.commands.AkeInTerminalModeCommand;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.commands.ResetFilesystemCommand;
import com.assaabloy.seos.access.commands.SelectionCommands;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SessionImpl implements Session {

    private static final Logger LOGGER = LoggerFactory.getLogger(SessionImpl.class);

    private final ApduConnection connection;
    /**
     * Can be lowered by reSelect when the new parameters disable secure messaging, and is replaced
     * by resumeSession.
     */
    private boolean requireSecureMessaging;
    /**
     * Volatile because close and isOpen are not synchronized; once false, execute and reSelect
     * throw IllegalStateException.
     */
    private volatile boolean isOpen = true;
    /**
     * Null until authentication or resume; while null, KEK-protected commands are not passed to
     * applyKek.
     */
    private SessionCrypto sessionCrypto;
    private SelectionResult selectionResult;
    /**
     * Whether the current authentication used a global key; such an authentication survives a
     * later selection.
     */
    private boolean globalAuthentication;
    /**
     * Type of the last successful selection, read by resetPreviousAuthenticationState to keep an
     * authentication made after selecting the GDF.
     */
    private Select.Type selectionType;

    SessionImpl(ApduConnection apduConnection, boolean requireSecureMessaging) {
        if (apduConnection == null) {
            throw new IllegalArgumentException("ApduConnection must be specified");
        }
        this.requireSecureMessaging = requireSecureMessaging;
        this.connection = apduConnection;
    }

    /**
     * Selection must come first, because the authentication template is built from the
     * selectionResult that select stores.
     */
    synchronized void establishSession(SessionParameters parameters, TerminalAkeParameters akeParameters)
            throws SessionException {
        select(parameters);
        authenticate(parameters, akeParameters);
    }

    private void authenticate(SessionParameters parameters, TerminalAkeParameters terminalAkeParameters)
        throws SessionException {
        // Terminal AKE parameters take priority over an authentication keyset; with neither,
        // globalAuthentication keeps its earlier value.
        if (terminalAkeParameters != null) {
            globalAuthentication = terminalAkeParameters.getCardGlobalKey();
        }
        else if (parameters.getAuthenticationKeyset() != null) {
            globalAuthentication = parameters.getAuthenticationKeyset().isGlobalKeyReference();
        }
        MutualAuthenticationTemplate mutualAuthentication = createAuthenticationTemplate(parameters,
                terminalAkeParameters, this, selectionResult);
        // A null template means neither source was given, so sessionCrypto stays as select left
        // it, possibly null after a reset.
        if (mutualAuthentication != null) {
            this.sessionCrypto = mutualAuthentication.authenticate();
        }
    }

    /**
     * Restores a session without talking to the card, rebuilding the crypto from stored
     * establishment keys.
     */
    synchronized void resumeSession(SelectionResult selectionResult, SessionEstablishmentResult result,
                                    boolean requireSecureMessaging) {
        this.selectionResult = selectionResult;
        this.sessionCrypto = SessionCryptoFactory.create(result);
        this.requireSecureMessaging = requireSecureMessaging;
    }

    @Override
    public synchronized <T> CommandResult<T> execute(Command<T> command) {
        if (!isOpen) {
            throw new IllegalStateException("Session is closed");
        }

        try {
            // Terminal-mode AKE is not sent as APDUs on this connection; it opens a separate card
            // session instead.
            if (command instanceof AkeInTerminalModeCommand) {
                return doTerminalAuthentication(command);
            }

            // Applied before chainAndSecureCommand builds the APDUs, which are taken from the
            // command as it is at that moment.
            if (command instanceof KekProtected && sessionCrypto != null) {
                sessionCrypto.applyKek((KekProtected) command);
            }

            // arrange the input data into apdu structure, secure messaging wrappers if applicable
            SingleCommandResponseParser<T> responseParser = new SingleCommandResponseParser<>(
                    this.sessionCrypto, this.requireSecureMessaging);
            // The same parser instance is handed to processResponses, so securing the command and
            // parsing its replies share one context.
            List<ApduCommand> commands = responseParser.chainAndSecureCommand(command, this.selectionResult);

            // Execute commands, stopping at the first error status
            List<ApduResult> apduResults = sendCommands(commands);

            // Close the session after resetting the file system
            if (command instanceof ResetFilesystemCommand) {
                // The session is marked closed before parsing, so the reset command still returns
                // its result but any later execute call fails.
                close();
            }
            // parse results, parse secure messaging data, unpack results chaining if applicable
            return processResponses(responseParser, command, apduResults);
        }
        catch (IOException ioe) {
            // I/O failures from the connection surface as SeosException; select turns that into a
            // SessionException.
            throw new SeosException(ioe);
        }
    }

    /**
     * Installs this session as the terminal session before asking the card connection to establish
     * its own session. It returns that card session as the response data with NO_ERROR, and a
     * SessionException becomes a SeosException.
     */
    private <T> CommandResult<T> doTerminalAuthentication(Command<T> command) {
        AkeInTerminalModeCommand terminalCommand = (AkeInTerminalModeCommand)command;
        TerminalAkeParameters terminalAkeParameters = terminalCommand.getParameters();
        SeosConnection seosConnection = terminalAkeParameters.getCardSeosConnection();
        try {
            terminalAkeParameters.setTerminalSession(this);
            Session cardSession = seosConnection.establishCardSession(terminalAkeParameters);
            return new CommandResult<>(StatusWord.NO_ERROR, (T) cardSession);
        }
        catch (SessionException se) {
            throw new SeosException("Failed to perform terminal connection", se);
        }
    }

    /**
     * Repeats selection and authentication on the open session, without terminal AKE parameters.
     */
    @Override
    public synchronized void reSelect(SessionParameters parameters) throws SessionException {
        if (!isOpen) {
            throw new IllegalStateException("Session is closed");
        }

        select(parameters);
        authenticate(parameters, null);
        // Secure messaging can only be switched off here, never back on: it stays required only if
        // it was required before and the new parameters do not disable it.
        this.requireSecureMessaging = this.requireSecureMessaging && !parameters.isSecureMessagingDisabled();
    }

    @Override
    public synchronized SelectionResult selectionResult() {
        return selectionResult;
    }

    @Override
    public void close() {
        isOpen = false;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Sends each APDU and, while the card reports more data, sends a response command built from
     * that status, recording every reply. After an error status nothing further is sent, so the
     * list can hold fewer replies than the full exchange would.
     */
    private List<ApduResult> sendCommands(List<ApduCommand> commands) throws IOException {
        List<ApduResult> apduResults = new ArrayList<>();

        for (ApduCommand apduCommand : commands) {
            ApduResult apduResult = sendAndLog(apduCommand);
            apduResults.add(apduResult);

            while (apduResult.isMoreDataStatus()) {
                ApduCommand responseApduCommand = SeosApduFactory.getResponseCommand(apduResult.status());
                apduResult = sendAndLog(responseApduCommand);
                apduResults.add(apduResult);
            }

            if (apduResult.isErrorStatus()) {
                break;
            }
        }

        return apduResults;
    }

    /**
     * Every reply must be consumed: a result still partial after the last reply, or a complete
     * result with replies left over, throws SeosException. With no replies at all the result has
     * status UNKNOWN.
     */
    private <T> CommandResult<T> processResponses(
            SingleCommandResponseParser<T> context, Command<T> command, List<ApduResult> responses) {

        Iterator<ApduResult> it = responses.iterator();
        PartialCommandResult<T> partialCommandResult = null;

        while (it.hasNext()) {
            partialCommandResult = context.appendAndDecryptResponse(command, it.next());

            if (partialCommandResult.isPartial() && !it.hasNext()) {
                throw new SeosException("Command expected more APDU responses, but none were available");
            }
            if (!partialCommandResult.isPartial() && it.hasNext()) {
                throw new SeosException("Command does not expect more APDU responses, but there are more responses available");
            }
        }

        // If there were no answer, the result is unknown
        return partialCommandResult == null ? new CommandResult<>(StatusWord.UNKNOWN) : partialCommandResult.result();
    }

    /**
     * A null reply from the connection becomes a SeosException that carries the command in hex.
     */
    private ApduResult sendAndLog(ApduCommand apduCommand) throws IOException {
        ApduResult result = connection.send(apduCommand);
        if (result == null) {
            throw new SeosException(
                    "ApduConnection returned null while sending command" + apduCommand.toHexString());
        }
        return result;
    }

    /**
     * Runs the selection commands through execute, which secures them with whatever crypto remains
     * after the reset. selectionResult and selectionType are stored only after every command of
     * the chosen case succeeds; a SeosException becomes a SELECT_DF SessionException.
     */
    private void select(SessionParameters parameters) throws SessionException {
        try {
            resetPreviousAuthenticationState();

            SelectionResult selectionResult = null;
            switch (parameters.getSelect().type()) {
                case ADF:
                    CommandResult<SelectionResult> selectResult = execute(
                            SelectionCommands.selectAdfWithPrivacy(parameters.getPrivacyKeyset(),
                                    parameters.getSelect().adfOid(), parameters.getSelect().additionalAdfOids()));
                    verifyCommandResult(selectResult, SessionException.Phase.SELECT_DF, "Failed to select ADF");
                    selectionResult = selectResult.responseData();
                    break;
                case EXTENDED_ADF:
                    CommandResult<SelectionResult> extendedSelectResult = execute(
                            SelectionCommands.extendedSelectAdfWithPrivacy(parameters.getPrivacyKeyset(),
                                    parameters.getSelect().adfOid(), parameters.getSelect().additionalAdfOids()));
                    verifyCommandResult(extendedSelectResult, SessionException.Phase.SELECT_DF, "Failed to select ADF");
                    selectionResult = extendedSelectResult.responseData();
                    break;
                case GDF:
                    CommandResult<SelectionResult> selectGdfResult = execute(SelectionCommands.selectGdfWithPrivacy(parameters.getPrivacyKeyset()));
                    verifyCommandResult(selectGdfResult, SessionException.Phase.SELECT_DF, "Failed to select GDF");
                    selectionResult = selectGdfResult.responseData();
                    break;
                // EMPTY first selects the GDF with privacy to obtain the selection result, then
                // selects the GDF again without privacy; the second command only has to succeed.
                case EMPTY:
                    CommandResult<SelectionResult> selectGdfPrivacyResult = execute(SelectionCommands.selectGdfWithPrivacy(parameters.getPrivacyKeyset()));
                    verifyCommandResult(selectGdfPrivacyResult, SessionException.Phase.SELECT_DF, "Failed to select GDF");
                    selectionResult = selectGdfPrivacyResult.responseData();
                    CommandResult<Void> selectEmptyResult = execute(SelectionCommands.selectGdf());
                    verifyCommandResult(selectEmptyResult, SessionException.Phase.SELECT_DF, "Failed to select GDF");
                    break;
                default:
                    throw new IllegalStateException("Unknown selection type");
            }

            this.selectionResult = selectionResult;
            this.selectionType = parameters.getSelect().type();
        }
        catch (SeosException se) {
            throw new SessionException(SessionException.Phase.SELECT_DF,
                    "Failed to select " + parameters.getSelect().type(), se);
        }
    }

    /**
     * The crypto is kept when the authentication used a global key or the previous selection was
     * the GDF, otherwise it is dropped so the new selection starts unauthenticated. On the first
     * selection selectionType is null, so any non-global crypto is dropped.
     */
    private void resetPreviousAuthenticationState() {
        // drop a non-global authentication unless the previous selection was the GDF
        if (sessionCrypto != null && !globalAuthentication && selectionType != Select.Type.GDF) {
            this.sessionCrypto = null;
            this.globalAuthentication = false;
        }
    }

    /**
     * Any status other than SUCCESS aborts with a SessionException for the given phase; the
     * response data is not examined.
     */
    private void verifyCommandResult(CommandResult result, SessionException.Phase phase, String errorMessage) throws SessionException {
        if (result.status() != CommandResult.Status.SUCCESS) {
            throw new SessionException(phase, errorMessage);
        }
    }

    /**
     * Returns null when neither terminal AKE parameters nor an authentication keyset are given.
     * With a keyset, isUseAkeAuthentication is passed negated as the first argument of
     * createTemplate.
     */
    private static MutualAuthenticationTemplate createAuthenticationTemplate(
            SessionParameters sessionParameters, TerminalAkeParameters terminalAkeParameters,
            Session session, SelectionResult selectionResult) {

        MutualAuthenticationTemplate mutualAuthenticationTemplate = null;
        if (terminalAkeParameters != null) {
            mutualAuthenticationTemplate = MutualAuthenticationFactory.createTerminalAuthentication(
                    terminalAkeParameters.getTerminalSession(), sessionParameters.getKekKeyPair(),
                    session, terminalAkeParameters);
        }
        else if (sessionParameters.getAuthenticationKeyset() != null) {
            mutualAuthenticationTemplate = MutualAuthenticationFactory.createTemplate(
                    !sessionParameters.isUseAkeAuthentication(), session,
                    sessionParameters.getKekKeyPair(),
                    sessionParameters.getAuthenticationKeyset(), selectionResult,
                    sessionParameters.isUseTestVectors(), sessionParameters.isTerminalPrivacyDisabled(),
                    sessionParameters.isUseDynamicKek());
        }
        return mutualAuthenticationTemplate;
    }

    /**
     * Replaces the crypto under the session lock; execute uses the new value from its next call
     * onward.
     */
    synchronized void setSessionCrypto(SessionCrypto sessionCrypto) {
        this.sessionCrypto = sessionCrypto;
    }

    synchronized void setSelectionResult(SelectionResult selectionResult) {
        this.selectionResult = selectionResult;
    }
}
