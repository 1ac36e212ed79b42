/*
 * Implements an SDK ReaderSession that forwards APDU commands to a KeysProvider channel and
 * reports status words to a SeosCallback. Construction initializes a SessionContext on the
 * MobileKeysImpl event sink and then posts the callback's credentials. The channel opens only on
 * first use. close shuts the channel, hands the session context to the callback and posts the
 * callback's context.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord

class MobileKeysReaderSession(keys: MobileKeys, private val context: SeosCallback) : ReaderSession {

    private val sessionContext = SessionContext((keys as MobileKeysImpl).eventSink).apply {
        initialize()
    }
    /**
     * Because this is lazy, a call to isSessionOpen or close also opens the session if process was
     * never called.
     */
    private val channel by lazy {
        KeysProvider(keys).apply { openSession() }
    }

    init {
        context.channel.post(context.credentials)
    }

    override fun isSessionOpen(): Boolean = channel.isOpen

    override fun close() {
        channel.close()
        context.dispatch(sessionContext)
        context.channel.post(context.context)
    }

    override fun process(command: ApduCommand): ApduResult {
        try {
            return channel.transmit(command.toBytes()).let {
                // An error status word is reported, but its response bytes are still returned to
                // the caller.
                if (it.status != StatusWord.NO_ERROR) {
                    it.status.handleWord()
                }
                ApduResult(it.bytes)
            }
        } catch (ex: Exception) {
            // A StatusException supplies both the reply and the reported word. Any other exception
            // replies with FILE_NOT_FOUND but reports UNKNOWN.
            val statusWord = (ex as? StatusException)?.statusWord
            val response = statusWord ?: StatusWord.FILE_NOT_FOUND
            val responseBytes = response.toBytes()
            (statusWord ?: StatusWord.UNKNOWN).handleWord()
            return ApduResult(responseBytes)
        }
    }

    private fun StatusWord.handleWord() {
        // A result is posted only when handleStatusWord returns a non-null value.
        context.handleStatusWord(this)?.also {
            context.channel.post(it)
        }
    }
}
