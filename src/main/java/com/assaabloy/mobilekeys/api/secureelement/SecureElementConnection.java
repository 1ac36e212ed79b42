/*
 * Declares how the library talks to the secure element: it opens and closes the connection,
 * selects an applet by AID (optionally contactless), sends command APDUs, removes the keys or the
 * vault, and registers listeners. uninstall reports OK or FAILED.
 */
package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.ApduConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import java.io.IOException;

/**
 * A connection to the phone's secure element, which holds the mobile keys.
 */
public interface SecureElementConnection extends ApduConnection {

    enum UninstallResult {
        OK, FAILED
    }

    boolean isConnectionOpen();

    void open();

    void close();

    ApduResult select(byte[] aid, boolean contactless) throws IOException;

    ApduResult select(byte[] aid) throws IOException;

    String getName();

    UninstallResult uninstall(AsynchronousUninstallParameters parameters);

    boolean removeVault();

    @Override
    ApduResult send(ApduCommand command) throws IOException;

    void registerListener(SecureElementListener listener);

    void unregisterListener(SecureElementListener listener);

    boolean requiresSelectAid();
}
