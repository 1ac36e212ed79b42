package app.crypto

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ConnectionEvents(private val connectionId: String, private val connection: CardChannel) :
    SeosCallback {
    override val logger: Logger = LoggerFactory.getLogger(ConnectionEvents::class.java)
    override fun getTag(): String {
        return connectionId
    }

    override val credentials: NetworkConnectionEvent
        get() = NetworkConnectionEvent.connectionOpened(
            getTag()
        )
    override val context: NetworkConnectionEvent
        get() = NetworkConnectionEvent.connectionClosed(
            getTag()
        )

    override fun handleStatusWord(statusWord: StatusWord): NetworkConnectionEvent {
        return NetworkConnectionEvent.connectionInfo(
            getTag(),
            ReaderConnectionInfoType.fromStatusWord(statusWord)
        )
    }

    override fun dispatch(event: CardEvent) {
        event.process()
    }

    override fun getChannel(): CardChannel {
        return connection
    }
}
