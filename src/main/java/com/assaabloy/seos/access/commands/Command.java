package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * A command to the card: the APDU it sends and how its answer is read.
 * @param <T> what the answer is read as
 */
public interface Command<T> {
    ApduCommand createCommand(SelectionResult selectionResult);

    T parseResponse(byte[] responseData);

    /**
     * Whether the APDU may be wrapped in secure messaging. The selection and authentication
     * commands here answer false.
     */
    boolean supportsSecureMessaging();
}
