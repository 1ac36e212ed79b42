/*
 * Holds the settings an offline script's session is built from, all fixed at construction. Unlike
 * SessionParameters, it carries a selection result known in advance, the counter and the kek key
 * pair. It also says whether the applet itself is selected. Secure messaging is always requested
 * and test vectors are never used.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * How an offline script sets up its session: what it selects and with which keysets, the
 * selection result known beforehand, and the counter of its pseudo-random authentication.
 */
public class ScriptParameters {

    private final Select select;
    private final PrivacyKeyset privacyKeyset;
    private final SymmetricAuthenticationKeyset authenticationKeyset;
    private final SelectionResult selectionResult;
    private final int counter;
    private final SymmetricKeyPair kekKeyPair;
    private final boolean selectApplet;

    /**
     * No argument is checked, so nulls are stored as given and returned by the getters.
     */
    public ScriptParameters(Select select, PrivacyKeyset privacyKeyset,
            SymmetricAuthenticationKeyset authenticationKeyset, SelectionResult selectionResult, int counter,
            SymmetricKeyPair kekKeyPair, boolean selectApplet) {
        this.select = select;
        this.privacyKeyset = privacyKeyset;
        this.authenticationKeyset = authenticationKeyset;
        this.selectionResult = selectionResult;
        this.counter = counter;
        this.kekKeyPair = kekKeyPair;
        this.selectApplet = selectApplet;
    }

    /**
     * Fixed to true: there is no way to turn secure messaging off for a script session.
     */
    public boolean isRequireSecureMessaging() {
        return true;
    }

    public boolean isSelectApplet() {
        return selectApplet;
    }

    public Select getSelect() {
        return select;
    }

    public PrivacyKeyset getPrivacyKeyset() {
        return privacyKeyset;
    }

    public SymmetricAuthenticationKeyset getSymmetricAuthenticationKeyset() {
        return authenticationKeyset;
    }

    public SelectionResult selectionResult() {
        return selectionResult;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * Fixed to false, and no constructor argument changes it.
     */
    public boolean isUseTestVectors() {
        return false;
    }

    public SymmetricKeyPair kekKeyPair() {
        return kekKeyPair;
    }
}
