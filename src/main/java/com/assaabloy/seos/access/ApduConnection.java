package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import java.io.IOException;

/**
 * A channel that carries command APDUs to a card and its responses back.
 */
public interface ApduConnection {
    /**
     * One command in, one response out; fetching 61xx continuations is the caller's job.
     */
    ApduResult send(ApduCommand command) throws IOException;
}
