/*
 * Wraps a session together with the secure element connection it runs over. Commands, reselection,
 * the selection result and the open state pass straight to the wrapped session, so the two close
 * together.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * A session on the secure element; closing it also closes the connection, which stores the
 * secure element's pages.
 */
public class SeosSession implements Session {

    private final SecureElementConnection connection;
    private final Session session;

    public SeosSession(SecureElementConnection connection, Session session) {
        this.connection = connection;
        this.session = session;
    }

    @Override
    public <T> CommandResult<T> execute(Command<T> command) {
        return session.execute(command);
    }

    @Override
    public void reSelect(SessionParameters parameters) throws SessionException {
        session.reSelect(parameters);
    }

    @Override
    public SelectionResult selectionResult() {
        return session.selectionResult();
    }

    @Override
    public void close() {
        // The wrapped session is closed first. The connection is then closed only if it is still
        // open, so a connection already closed elsewhere is not closed again.
        session.close();
        if (connection.isConnectionOpen()) {
            connection.close();
        }
    }

    /**
     * Reports only the wrapped session, not the connection.
     */
    @Override
    public boolean isOpen() {
        return session.isOpen();
    }
}
