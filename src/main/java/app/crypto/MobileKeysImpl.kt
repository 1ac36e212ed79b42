/*
 * Implements the mobile keys API over a secure-element session provider. Endpoint info and key
 * listing both build a fresh key lister on each call, and reader sessions come straight from the
 * provider. A connection-manager core built from the event sink is exposed to reader code, and
 * scheduling a readback only sets a flag.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.SessionException

/**
 * The mobile keys held in the phone's secure element, reached through its session provider;
 * events go to the event sink.
 */
class MobileKeysImpl(
    private val sessionProvider: SeosSessionProvider,
    val eventSink: ConnectionListener?,
    override val tokenGate: TokenGate
) : MobileKeys, MobileKeysProvider, ConnectionCoreProvider {

    override val connectionManagerCore = ReaderConnectionManagerCore(eventSink)

    /**
     * Set only by scheduleReadback, and nothing in this class clears it.
     */
    var isReadbackScheduled = false
        private set

    /**
     * Runs a full key listing, so it can throw just as listMobileKeys does, and passes true only
     * when at least one key is found.
     */
    override fun getEndpointInfo(): EndpointInfo = EndpointInfo(listMobileKeys().isNotEmpty())

    override fun listMobileKeys(): List<MobileKey> =
        try {
            KeyLister(sessionProvider).listKeys()
        } catch (e: SessionException) {
            // A session error becomes INTERNAL_ERROR, with the original exception kept as the
            // cause.
            throw MobileKeysException("Listing the mobile keys failed", MobileKeysApiErrorCode.INTERNAL_ERROR, e, null)
        }

    override fun openReaderSession(): ReaderSession = sessionProvider.createReaderSession(ByteArray(0), false)

    override fun scheduleReadback() {
        isReadbackScheduled = true
    }
}
