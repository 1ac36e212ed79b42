/*
 * Builds MutualAuthenticationTemplate objects that a session runs to authenticate with the card.
 * The symmetric template sends two GENERAL AUTHENTICATE exchanges through the given session: it
 * first fetches the card's challenge, then feeds that challenge into mutual authentication. It
 * returns the resulting SessionCrypto with the KEK installed. The terminal variant builds a
 * template whose authenticate call fails. The shared successful helper turns any non-success
 * result into an exception, so a template never returns crypto from a failed step.
 */
package com.assaabloy.seos.access.auth;

import app.crypto.SessionCrypto;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.TerminalAkeParameters;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.SelectionCommands;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosException;

/**
 * Chooses how a session authenticates with the card.
 */
public final class MutualAuthenticationFactory {

    private MutualAuthenticationFactory() {
    }

    /**
     * @param symmetric false asks for asymmetric key exchange, which only a terminal session
     * can run
     * @param useTestVectors true gives the fixed IFD randoms instead of fresh ones
     */
    public static MutualAuthenticationTemplate createTemplate(boolean symmetric, final Session session,
            final SymmetricKeyPair kek, final SymmetricAuthenticationKeyset keyset,
            final SelectionResult selectionResult, final boolean useTestVectors, boolean terminalPrivacyDisabled,
            boolean dynamicKek) {
        // The check runs when the template is created, so an asymmetric request fails before
        // anything is sent to the card.
        if (!symmetric) {
            throw new SeosException("Asymmetric authentication needs a terminal session");
        }
        return new MutualAuthenticationTemplate() {
            @Override
            public SessionCrypto authenticate() {
                CommandResult<byte[]> challenge = session.execute(
                        SelectionCommands.generalAuthenticateGetChallenge(keyset));
                // The challenge has to be fetched first because its random value is an input to
                // the mutual authentication command that follows.
                byte[] randomIcc = successful(challenge);
                SessionCrypto crypto = successful(session.execute(
                        SelectionCommands.generalAuthenticateMutualAuthentication(keyset, randomIcc,
                                selectionResult, !useTestVectors)));
                // The KEK goes into the crypto only after mutual authentication has succeeded.
                crypto.initKek(kek);
                return crypto;
            }
        };
    }

    /**
     * The card session is authenticated by the terminal's session, which holds the card's
     * asymmetric keys.
     */
    public static MutualAuthenticationTemplate createTerminalAuthentication(Session terminalSession,
            SymmetricKeyPair kek, Session cardSession, TerminalAkeParameters parameters) {
        return new MutualAuthenticationTemplate() {
            @Override
            public SessionCrypto authenticate() {
                // Nothing is sent to either session; calling authenticate on this template always
                // throws.
                throw new SeosException("Asymmetric key exchange is not supported by this terminal");
            }
        };
    }

    private static <T> T successful(CommandResult<T> result) {
        // Only the NO_ERROR status word counts as success; any other word ends authentication with
        // an exception that carries that word.
        if (result.status() != CommandResult.Status.SUCCESS) {
            throw new SeosException("Authentication failed: " + result.statusWord());
        }
        return result.responseData();
    }
}
