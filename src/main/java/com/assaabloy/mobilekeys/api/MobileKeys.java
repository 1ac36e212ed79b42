package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.domain.KeyNumber;
import java.util.List;

/**
 * The mobile keys of this phone.
 */
public interface MobileKeys {

    /**
     * Parameters of the sessions that administer the secure element: the global ADF, without
     * privacy.
     */
    SessionParameters ADMIN_SESSION_PARAMS = new SessionParameters.Builder()
            .setSelection(Select.globalAdf())
            .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
            .build();

    /**
     * Both calls are checked, so callers must handle MobileKeysException.
     */
    EndpointInfo getEndpointInfo() throws MobileKeysException;

    List<MobileKey> listMobileKeys() throws MobileKeysException;

    /**
     * Opens a session in which a reader talks to the keys as to a card.
     */
    ReaderSession openReaderSession() throws MobileKeysException;

    /**
     * Asks for the keys' state to be read back at the next synchronisation.
     */
    void scheduleReadback();
}
