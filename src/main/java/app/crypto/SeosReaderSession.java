package app.crypto;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;
import java.io.IOException;

/**
 * A reader's session with the Seos applet of the secure element, selected over the
 * contactless interface; the reader's commands go to the applet as they are.
 */
public class SeosReaderSession implements ReaderSession {

    private final SecureElementConnection connection;

    /**
     * @param readerId the reader's identifier
     * @param scpv2 whether the reader uses secure channel protocol 2
     */
    public SeosReaderSession(SecureElementConnection connection, byte[] readerId, boolean scpv2) throws IOException {
        this.connection = connection;
        // The applet is selected before the session exists; if that fails, the IOException leaves
        // no session behind.
        connection.select(SeosConstants.getSeosAppletAid(), true);
    }

    @Override
    public ApduResult process(ApduCommand command) {
        try {
            // An I/O failure becomes an UNKNOWN status word instead of an exception, so the reader
            // still gets an answer.
            return connection.send(command);
        } catch (IOException e) {
            return new ApduResult(StatusWord.UNKNOWN.toBytes());
        }
    }

    @Override
    public boolean isSessionOpen() {
        return connection.isConnectionOpen();
    }

    @Override
    public void close() {
        // Closing checks first, so calling close again does not close the connection twice.
        if (connection.isConnectionOpen()) {
            connection.close();
        }
    }
}
