package com.assaabloy.seos.access;

/**
 * A card session opened through a terminal's session: the card's connection and parameters,
 * and whether the card key is its global one.
 */
public class TerminalAkeParameters {

    private final SeosConnection cardSeosConnection;
    private final SessionParameters cardParameters;
    private final boolean cardGlobalKey;
    /**
     * Not final and null until setTerminalSession is called. The card values are fixed at
     * construction, but the terminal session is set afterwards.
     */
    private Session terminalSession;

    public TerminalAkeParameters(SeosConnection cardSeosConnection, SessionParameters cardParameters,
            boolean cardGlobalKey) {
        this.cardSeosConnection = cardSeosConnection;
        this.cardParameters = cardParameters;
        this.cardGlobalKey = cardGlobalKey;
    }

    public SeosConnection getCardSeosConnection() {
        return cardSeosConnection;
    }

    public SessionParameters getCardParameters() {
        return cardParameters;
    }

    public boolean getCardGlobalKey() {
        return cardGlobalKey;
    }

    public Session getTerminalSession() {
        return terminalSession;
    }

    public void setTerminalSession(Session terminalSession) {
        this.terminalSession = terminalSession;
    }
}
