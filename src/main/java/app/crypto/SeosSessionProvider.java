package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.util.SeosConstants;

import reflection.ReflectionNames;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides SEOS sessions and session independent operations on the secure element:
 * uninstall, vault removal and the applet AID.
 */
public class SeosSessionProvider
{
    private static final Logger LOG = LoggerFactory.getLogger(SeosSessionProvider.class);

    private static final int DEFAULT_TIMEOUT = 20;
    private static final int DEFAULT_POLL_INTERVAL = 2 * 1000;

    private final SecureElementConnection connection;

    private int timeout = DEFAULT_TIMEOUT;
    private int pollInterval = DEFAULT_POLL_INTERVAL;

    private final SeosConnection seosConnection;

    public SeosSessionProvider(final SecureElementConnection connection) {
        this.connection = connection;
        this.seosConnection = new SeosConnection(connection);
    }

    /**
     * @return Return AID of SEOS applet.
     */
    public byte[] getAppletAid() {
        return SeosConstants.getSeosAppletAid();
    }

    /**
     * Establishes secure connection with SEOS.
     *
     * @param sessionParameters
     *            Parameters used to establish the session
     * @return SeosSession object representing a SEOS secure channel
     * @throws SessionException
     *             if establishing the session fails
     * @see SessionParameters
     */
    public Session openSession(final SessionParameters sessionParameters)
            throws SessionException {
        waitForConnection(connection, pollInterval, timeout);

        try {
            connection.select(SeosConstants.getSeosAppletAid(), false);
            return new SeosSession(connection, seosConnection.establishSession(sessionParameters));
        } catch (IOException e) {
            connection.close();
            throw new SecureElementConnectionException(StringDecoder.decodeString("", '\u00db', '\u0005'), e);
        }
    }

    /**
     * Creates new reader session object.
     *
     * @param readerId
     *            Reader identifier
     * @param scpv2
     *            SCP version flag
     * @return Newly created reader session
     * @see ReaderSession
     * @see SeosReaderSession
     */
    public ReaderSession createReaderSession(final byte[] readerId,
            boolean scpv2) {
        waitForConnection(connection, pollInterval, timeout);

        try {
            return new SeosReaderSession(connection, readerId, scpv2);
        } catch (final IOException e) {
            connection.close();
            throw new SecureElementConnectionException(StringDecoder.decodeString("", '\u00c4', '\u0005'), e);
        }
    }

    /**
     * Executes an offline script on the SEOS applet and closes the connection afterwards.
     *
     * @param script
     *            the offline script.
     * @return a OfflineScriptResult
     */
    public OfflineScriptResult executeOfflineScript(OfflineScript script) {
        waitForConnection(connection, pollInterval, timeout);
        List results;
        try {
            connection.select(getAppletAid(), false);
            results = new SeosOfflineScriptExecutor(connection).execute(script.getScript());
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR,
                    e, StringDecoder.decodeString("", '\u007f', '\u0004'));
        } finally {
            connection.close();
        }
        return new OfflineScriptResult(results);
    }

    public SecureElementConnection.UninstallResult uninstall(
            final AsynchronousUninstallParameters parameters) {
        try {
            return connection.uninstall(parameters);
        } catch (Exception e) {
            return SecureElementConnection.UninstallResult.FAILED;
        }
    }

    public boolean removeVault() {
        return connection.removeVault();
    }

    /**
     * Opens the connection as soon as it is closed, checking again every {@code cleared}
     * milliseconds until {@code observed} milliseconds are used up; then fails with SDK_BUSY.
     */
    public void waitForConnection(
            final SecureElementConnection connection,
            int observed,
            final int cleared) {

        try {
            do {
                long delay;
                synchronized (connection) {
                    if (!connection.isConnectionOpen()) {
                        connection.open();
                        return;
                    }
                    delay = cleared;
                }
                // The waiting method is looked up on Thread by name.
                Method method = Thread.class
                        .getMethod(ReflectionNames.decodeMethodName("", ',', '\u0002'), long.class);
                Object[] arguments = {delay};
                try {
                    try {
                        method.invoke(null, arguments);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                } catch (InterruptedException e) {
                    // interruption is ignored and the polling goes on
                }
            } while ((observed -= cleared) > 0);
            throw new ApiException(InternalErrorCode.SDK_BUSY,
                    StringDecoder.decodeTwoPass("", '\u001e', '^', '\u0002'));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void setTimeouts(final int timeout,
            final int pollInterval) {
        this.timeout = timeout;
        this.pollInterval = pollInterval;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
