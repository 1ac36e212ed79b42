/*
 * Callbacks that expose a tag, event bus, logger, credentials and context, and dispatch card
 * commands.
 */
package app.crypto

import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

interface SeosCallback {
    val tag: String
    val channel: EventBus
    val logger: Logger
    val credentials: Any
    val context: Any

    /**
     * Returns null unless an implementer overrides it.
     */
    fun handleStatusWord(word: StatusWord): Any? = null

    fun dispatch(command: CardCommand)
}
