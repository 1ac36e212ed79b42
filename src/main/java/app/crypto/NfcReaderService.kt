/*
 * Host card emulation service that answers NFC reader APDUs through the mobile keys SDK. Each
 * command is accepted only when personalized keys exist and the screen is interactive or the
 * screen-off option is enabled. The service then claims the shared connection helper; when it
 * newly becomes owner it opens a reader session and schedules a release after the configured
 * timeout. Deactivation stores the reason and releases the helper, and the session is closed only
 * when the helper says so. Callback properties turn activation, deactivation and status words into
 * response objects.
 */
package app.crypto

import android.annotation.TargetApi
import android.nfc.cardemulation.HostApduService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(Build.VERSION_CODES.KITKAT)
class NfcReaderService : HostApduService(), SeosCallback {
    companion object {
        private const val TIMEOUT_MS: Long = 2000
    }

    override val logger: Logger = LoggerFactory.getLogger(NfcReaderService::class.java)!!

    override val channel: EventBus
        get() = EventBus.getInstance(this)
    override val tag: String
        get() = StringDecoder.decode("", '\u0089', '\u0004')

    /**
     * Holds -1 until the first deactivation, then the reason passed to onDeactivated.
     */
    private var deactivationReason = -1



    val mobileKeys: MobileKeys get() =
        MobileKeysApi.getInstance().mobileKeys

    val nfcParameters: NfcParameters get() =
        MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    private val connectionHelper get() =
        (mobileKeys as MobileKeysProvider).connectionHelper()

    private fun shouldAttemptNfcScreenOff() =
        nfcParameters.attemptNfcWithScreenOff()

    private lateinit var readerSession: ReaderSession

    override fun dispatch(dispatchToQueue: CardCommand) {
        dispatchToQueue.execute()
    }

    /**
     * Needs personalized keys, plus either an interactive screen or the NFC screen-off option.
     */
    fun canHandleApdu() =
        hasPersonalizedKeys() &&
                (isScreenInteractive(applicationContext) || shouldAttemptNfcScreenOff())

    /**
     * Any exception from reading endpoint info or listing keys counts as having no keys, so the
     * APDU is declined instead of crashing the service.
     */
    private fun hasPersonalizedKeys() = try {
        val info = mobileKeys.endpointInfo
        info.isPersonalized && mobileKeys.listMobileKeys().isNotEmpty()
    } catch (e: Exception) {
        false
    }

    /**
     * Returning null sends no response. A session is created only when this service newly takes
     * ownership, and later commands reuse it.
     */
    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray? {
        if (!canHandleApdu()) {
            return null
        }

        if (!connectionHelper.isOwner(this)) {
            if (!connectionHelper.tryAcquire(this)) {
                return null
            }

            readerSession = createReaderSession()
            val timeout = nfcParameters.timeout()
            if (timeout > 0) {
                Handler().postDelayed(this::releaseSession, timeout)
            }
        }

        return readerSession.process(ApduCommand.parse(commandApdu)).toBytes()
    }


    override fun onDeactivated(reason: Int) {
        deactivationReason = reason
        releaseSession()
    }

    private fun releaseSession() {
        // The boolean from the helper decides whether the session is closed here. The fixed 2000
        // ms delay is passed along with it.
        val shouldClose = connectionHelper.releaseAfter(this, TIMEOUT_MS)
        if (shouldClose) {
            readerSession.close()
        }
    }

    override val credentials: Any get() =
        ApduResponses.activated()


    override val context: Any get() =
        ApduResponses.deactivated(deactivationReason)


    override fun handleStatusWord(statusWord: StatusWord): Any? =
        ApduResponses.fromInfoType(ReaderConnectionInfoType.fromStatusWord(statusWord))


    fun createReaderSession() = ReaderSessionFactory
        .create(mobileKeys, this)
}
