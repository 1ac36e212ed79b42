package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/**
 * A reader talking to the mobile keys as to a card: each command APDU gets its response.
 */
public interface ReaderSession {
    /**
     * NetworkReaderController sends each result's bytes back to the reader.
     */
    ApduResult process(ApduCommand command);

    boolean isSessionOpen();

    void close();
}
