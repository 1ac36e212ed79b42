package com.assaabloy.seos.access.commands;

import app.crypto.SessionCrypto;

import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Supported selection and application authentication commands.
 */
public final class SelectionCommands {

    private SelectionCommands() {
        // Not instantiable utility class
    }

    /**
     * Selects SEOS applet by using application identifier
     */
    public static Command<Void> selectSeosByAID() {
        // A new command object is returned on each call, so no state is shared between uses.
        return new SelectSeosAID();
    }

    /**
     * Selects GDF.
     */
    public static Command<Void> selectGdf() {
        return new SelectGdf();
    }

    /**
     * Selects GDF with privacy enabled.
     */
    public static Command<SelectionResult> selectGdfWithPrivacy(PrivacyKeyset privacyKeyset) {
        // The keyset must match the card's privacy keys, or the response MAC and decryption will
        // not match.
        return new SelectGdfWithPrivacy(privacyKeyset);
    }

    /**
     * Selects an ADF with privacy enabled.
     */
    public static Command<SelectionResult> selectAdfWithPrivacy(PrivacyKeyset privacyKeyset,
                                                                Oid oid, Oid... oidSequence) {
        // The sub-OIDs follow the first OID in the select command, in the order given.
        return new SelectAdfWithPrivacy(privacyKeyset, oid, oidSequence);
    }

    /**
     * Select an ADF with privacy enabled in admin mode.
     */
    public static Command<SelectionResult> extendedSelectAdfWithPrivacy(PrivacyKeyset privacyKeyset,
                                                                        Oid oid, Oid... oidSequence) {
        // Same OID order as selectAdfWithPrivacy, but built as the admin variant.
        return new AdminSelectAdfWithPrivacy(privacyKeyset, oid, oidSequence);
    }

    /**
     * Gets a general challenge from SE.
     */
    public static Command<byte[]> generalAuthenticateGetChallenge(SymmetricAuthenticationKeyset
                                                                                authenticationKeyset) {
        return new GetChallenge(authenticationKeyset);
    }

    /**
     * Gets random from general pseudo-random authenticate.
     */
    public static Command<byte[]> generalAuthenticatePseudoRandomGetChallenge(SymmetricAuthenticationKeyset
                                                                              authenticationKeyset,
                                                                              short counter, SelectionResult selectionResult) {
        // The counter must be the one later given to the pseudo-random authentication so both
        // derive the same ICC values.
        return new PseudoRandomGetChallenge(authenticationKeyset, counter, selectionResult);
    }

    /**
     * Issues a general mutual authentication command. Returns session crypto which is responsible for
     * secure messaging.
     *
     * @param authenticationKeyset the symmetric authentication key.
     * @param randomIcc            random number issued by SE.
     * @param selectionResult      the selection result of the application selection.
     * @param randomIfd            passed on when generating the IFD random and key.
     */
    public static Command<SessionCrypto> generalAuthenticateMutualAuthentication(SymmetricAuthenticationKeyset
                                                                                         authenticationKeyset,
                                                                                 byte[] randomIcc,
                                                                                 SelectionResult selectionResult, boolean randomIfd) {
        // The boolean is passed as randomKeysRequired when generating the IFD key and random.
        return new MutualAuthentication(authenticationKeyset, randomIcc, selectionResult, randomIfd);
    }


    /**
     * Issues a general pseudo-random authentication command. Returns session crypto which is responsible for
     * secure messaging.
     *
     * @param authenticationKeyset the symmetric authentication key.
     * @param selectionResult      the selection result of the application selection.
     * @param randomIfd            passed on when generating the IFD random and key.
     */
    public static Command<SessionCrypto> generalAuthenticatePseudoRandomAuthentication(SymmetricAuthenticationKeyset
                                                                                               authenticationKeyset, int pseudoRandomCounter,
                                                                                       SelectionResult selectionResult, boolean randomIfd) {
        // The int counter is narrowed to 16 bits in the command, so it should fit in a short.
        return new PseudoRandomAuthentication(authenticationKeyset, pseudoRandomCounter, selectionResult, randomIfd);
    }

}
