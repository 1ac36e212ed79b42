/*
 * SessionParameters can be created only through Builder, which collects the selection and the two
 * keysets. Every other option is fixed: no kek key pair, no Ake authentication, no test vectors,
 * terminal privacy not disabled, no dynamic kek, and secure messaging never disabled. A Builder
 * can be reused, and each build takes its current fields into a new object.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * How a session is set up: what it selects, with which privacy keyset, and which keyset it
 * authenticates with, if any. Secure messaging is required unless disabled.
 */
public class SessionParameters {

    private final Select select;
    private final PrivacyKeyset privacyKeyset;
    private final SymmetricAuthenticationKeyset authenticationKeyset;

    /**
     * Only references are taken, so later setter calls on the Builder do not change an object that
     * is already built.
     */
    private SessionParameters(Builder builder) {
        this.select = builder.select;
        this.privacyKeyset = builder.privacyKeyset;
        this.authenticationKeyset = builder.authenticationKeyset;
    }

    public Select getSelect() {
        return select;
    }

    public PrivacyKeyset getPrivacyKeyset() {
        return privacyKeyset;
    }

    public SymmetricAuthenticationKeyset getAuthenticationKeyset() {
        return authenticationKeyset;
    }

    /**
     * Always null here.
     */
    public SymmetricKeyPair getKekKeyPair() {
        return null;
    }

    public boolean isUseAkeAuthentication() {
        return false;
    }

    public boolean isUseTestVectors() {
        return false;
    }

    public boolean isTerminalPrivacyDisabled() {
        return false;
    }

    public boolean isUseDynamicKek() {
        return false;
    }

    /**
     * Always false, and SeosConnection reads it to decide secure messaging, so sessions built from
     * these parameters always require it.
     */
    public boolean isSecureMessagingDisabled() {
        return false;
    }

    public static class Builder {
        /**
         * All fields start null and build checks none of them, so any part that was never set
         * stays null.
         */
        private Select select;
        private PrivacyKeyset privacyKeyset;
        private SymmetricAuthenticationKeyset authenticationKeyset;

        public Builder setSelection(Select select) {
            this.select = select;
            return this;
        }

        public Builder setPrivacyKeyset(PrivacyKeyset privacyKeyset) {
            this.privacyKeyset = privacyKeyset;
            return this;
        }

        public Builder setAuthenticationKeyset(SymmetricAuthenticationKeyset authenticationKeyset) {
            this.authenticationKeyset = authenticationKeyset;
            return this;
        }

        public SessionParameters build() {
            return new SessionParameters(this);
        }
    }
}
