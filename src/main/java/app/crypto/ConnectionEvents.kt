/*
 * Implements SeosCallback for one connection id. It builds network connection events tagged with
 * that id and hands command execution and the event bus back to the caller.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ConnectionEvents(private val connectionId: String, private val connection: EventBus) :
    SeosCallback {
    override val logger: Logger = LoggerFactory.getLogger(ConnectionEvents::class.java)
    override val tag: String
        get() = connectionId

    /**
     * Each read creates a new opened event, since nothing is cached; the same holds for context.
     */
    override val credentials: NetworkConnectionEvent
        get() = NetworkConnectionEvent.connectionOpened(
            tag
        )
    override val context: NetworkConnectionEvent
        get() = NetworkConnectionEvent.connectionClosed(
            tag
        )

    /**
     * Maps the status word to a reader connection info type and wraps it in an info event for this
     * tag.
     */
    override fun handleStatusWord(statusWord: StatusWord): NetworkConnectionEvent {
        return NetworkConnectionEvent.connectionInfo(
            tag,
            ReaderConnectionInfoType.fromStatusWord(statusWord)
        )
    }

    override fun dispatch(event: CardCommand) {
        event.execute()
    }

    override val channel: EventBus
        get() = connection
}
