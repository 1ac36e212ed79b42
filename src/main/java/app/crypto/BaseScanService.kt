/*
 * Runs the mobile keys SDK's BLE scan as an Android service. Each start command first uses its
 * extras to show, remove or restore the foreground notification. It then checks BLE permission,
 * SDK initialization and BLE support, and on the first passing start builds a ScanSession and a
 * BleModeController. The companion's started flag is shared by every instance in the process.
 * Start commands set it; failed checks and stopScanning clear it.
 */
package app.crypto

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class BaseScanService: Service() {

    companion object {
        /**
         * One id for every startForeground call, so a later notification replaces the earlier one.
         */
        private const val notificationId = 432

        @JvmField
        var extraNotification: String = "".decodeThreePass('\u00e1', '\u0086', '\u0001')
        @JvmField
        var extraStop: String = "".decodeThreePass('u', '\u00b0', '\u0003')

        /**
         * True from a start command until a failed check or stopScanning clears it.
         */
        private val started = AtomicBoolean(false)

        private val logger: Logger = LoggerFactory.getLogger(BaseScanService.Companion::class.java)!!

        /**
         * Runs after the property initializers above, so these values replace the ones assigned at
         * declaration.
         */
        init {
            extraNotification = "".decodeTwoPass('\u00d3', '\u0003')
            extraStop = "".decodeTwoPass('\u0006', '\u0001')
        }

        @JvmStatic
        fun stopScanning(context: Context) {
            // Only stop if a previous start command marked the service as started
            if (!started.compareAndSet(true, false)) {
                return
            }

            // Stops BleScanService, not this class, and then disables that component.
            context.stopService(Intent(context, BleScanService::class.java))
            AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, false)
        }
    }

    /**
     * Kept so that a start command with neither extra can show the last notification again.
     */
    private var foregroundNotification: Notification? = null

    private var session: ScanSession? = null
    private var controller: BleModeController? = null

    /**
     * Each read fetches from the MobileKeysApi singleton; open so a subclass can supply another
     * controller.
     */
    open val readerController: ReaderConnectionController
        get() = MobileKeysApi.getInstance().readerConnectionController

    open val scanConfiguration2: ScanConfiguration
        get() = readerController.scanConfiguration

    open val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys


    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null) {
            // The notification extra takes priority. For example, an intent with both extras
            // starts the foreground and ignores the stop extra.
            intent.getParcelableExtra<Notification>(extraNotification)?.let {
                foregroundNotification = it
                startForeground(notificationId, it)
            } ?: if (intent.hasExtra(extraStop)) {
                stopForeground(true)
                foregroundNotification = null
            } else {
                // Reinstate the previously shown foreground notification
                foregroundNotification?.let { startForeground(notificationId, it) }
            }
        }

        // Set before the checks, so each failing check below must clear it again. Later start
        // commands while it is still true skip building the controller.
        val justStarted = started.compareAndSet(false, true)

        if (!BleSupportHelper.hasBlePermission(this)) {
            started.set(false)
            stopSelf()
            // 1 is the value of START_STICKY, so a failed start returns the same code as a
            // successful one.
            return 1
        }

        if (!MobileKeysApi.getInstance().isInitialized) {
            started.set(false)
            stopSelf()
            return 1
        }

        if (!BleSupportHelper.supportsBle(this)) {
            started.set(false)
            stopSelf()
            return 1
        }

        if (justStarted) {
            // The controller is built, then initControllers runs before restart.
            val session = ScanSession.getQueue("".decodeTwoPass('_', '\u0004')) as ScanSession
            this.session = session
            this.controller = createController(scanConfiguration2, session).also {
                it.initControllers()
                it.restart()
            }
        }

        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Does nothing if no controller was ever created.
        controller?.startAndAwait {
            session?.let { current -> current.post { current.isIdle() } }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Override point for supplying a different controller; the default uses the application
     * context.
     */
    open fun createController(configuration: ScanConfiguration, session: ScanSession): BleModeController =
        BleModeController(applicationContext, configuration, session, mobileKeys)
}
