/*
 * Each method builds a fresh SessionImpl on the one ApduConnection held here, so every session
 * from one instance shares that channel. The establishing methods go through
 * session.establishSession and pass on its SessionException. Resuming instead starts from a
 * selection result and keys that were already agreed.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * Opens sessions with the card behind a connection.
 */
public class SeosConnection {

    private final ApduConnection connection;

    public SeosConnection(ApduConnection connection) {
        this.connection = connection;
    }

    public Session establishSession(SessionParameters parameters) throws SessionException {
        // Secure messaging is required unless the parameters disable it; here no terminal
        // parameters go along.
        SessionImpl session = new SessionImpl(connection, !parameters.isSecureMessagingDisabled());
        session.establishSession(parameters, null);
        return session;
    }

    public Session establishCardSession(TerminalAkeParameters parameters) throws SessionException {
        // The card's own parameters decide secure messaging, and the whole terminal parameters
        // object is passed along to establishSession as well.
        SessionParameters cardParameters = parameters.getCardParameters();
        SessionImpl session = new SessionImpl(connection, !cardParameters.isSecureMessagingDisabled());
        session.establishSession(cardParameters, parameters);
        return session;
    }

    /**
     * Continues a session whose keys were set up elsewhere, such as by an offline script.
     */
    public Session resumeSession(SelectionResult selectionResult, SessionEstablishmentResult keys,
            boolean requireSecureMessaging) {
        // The same flag goes both to the constructor and to resumeSession.
        SessionImpl session = new SessionImpl(connection, requireSecureMessaging);
        session.resumeSession(selectionResult, keys, requireSecureMessaging);
        return session;
    }
}
