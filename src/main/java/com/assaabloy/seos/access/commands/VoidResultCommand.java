package com.assaabloy.seos.access.commands;

/**
 * A command whose answer carries no data; it goes out under secure messaging.
 */
public abstract class VoidResultCommand implements Command<Void> {

    @Override
    public Void parseResponse(byte[] responseData) {
        // Any response data is dropped, and only the status word counts.
        return null;
    }

    @Override
    public boolean supportsSecureMessaging() {
        return true;
    }
}
