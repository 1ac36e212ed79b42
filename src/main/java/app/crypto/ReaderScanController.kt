/*
 * Implements the reader connection controller by passing scanning, HCE, NFC network-opening and
 * reader calls to the BLE scan service, the scan configuration's root opening trigger and the
 * network reader controller. Starting a scan first checks whether background scanning is allowed.
 * It then polls whether this process is in the foreground, retrying on a lazily created Handler
 * before it starts BleScanService. startScanning and stopScanning both clear that Handler's
 * pending retries, so a later call cancels an earlier retry chain.
 */
package app.crypto

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.SearchManager
import android.app.UiModeManager
import android.app.job.JobScheduler
import android.app.usage.NetworkStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ServiceNotInForegroundException
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.mobilekeys.api.network.NfcTagNetworkReaderActivity
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import kotlin.reflect.KClass

class ReaderScanController(
    context: Context,
    override val scanConfiguration: ScanConfiguration,
    override val nfcParameters: NfcParameters,
    val networkReaderController: NetworkReaderController
) : ReaderConnectionController {
    private val appContext: Context = context.applicationContext

    /**
     * The Handler is created on first use. The no-argument Handler binds to the calling thread's
     * Looper, so the first startScanning or stopScanning must run on a thread that has one, and
     * retries run on that same thread.
     */
    private val handlerLazy = lazy { Handler() }
    private val handler get() = handlerLazy.value

    private val logger: Logger = LoggerFactory.getLogger(ReaderScanController::class.java)!!

    override fun startScanning() {
        // When the configuration disallows background scanning, the call fails at once and
        // schedules nothing.
        if (!scanConfiguration.allowBackgroundScanning()) {
            throw ServiceNotInForegroundException(StringDecoder.decodePair("", '\u0017', '\u0001'))
        }

        // Drops retries still pending from an earlier call, so only one retry chain is alive at a
        // time.
        handler.removeCallbacksAndMessages(null)

        // Three retries give up to four foreground checks, at about 0, 200, 400 and 600 ms.
        scheduleScan(3)
    }

    /**
     * Starts the scan service as soon as the process is in the foreground; otherwise it reposts
     * itself 200 ms later with one fewer retry. When retriesLeft reaches 0 while still in the
     * background, the chain ends without starting a scan and without reporting it.
     */
    private fun scheduleScan(retriesLeft: Int) {
        if (isAppInForeground()) {
            BleScanService.startScanning(appContext)
        } else if (retriesLeft > 0) {
            class RetryScanTask : Runnable {
                override fun run() {
                    scheduleScan(retriesLeft - 1)
                }
            }

            handler.postDelayed(RetryScanTask(), 200)
        }
    }

    /**
     * Finds this process by pid in the ActivityManager's running-process list. It counts as
     * foreground when its importance is IMPORTANCE_FOREGROUND or a lower, more important number. A
     * null list or no entry for this pid yields false.
     */
    private fun isAppInForeground(): Boolean {
        val serviceLookup = ServiceLookup(appContext.applicationContext)
        // serviceClass is fixed to ActivityManager::class, so the lookup below always takes the
        // ActivityManager branch, and its result is cast to ActivityManager.
        val serviceClass: KClass<*> = ActivityManager::class
        // Resolve the system service name for the requested manager class
        val activityManager = when (serviceClass) {
            PowerManager::class -> serviceLookup(StringDecoder.decodeTriple("", 'N', '\u0015', '\u0002'))
            WindowManager::class -> serviceLookup(StringDecoder.decodeTriple("", '\u0095', 'M', '\u0000'))
            LayoutInflater::class -> serviceLookup(StringDecoder.decodePair("", '\u00e0', '\u0003'))
            ActivityManager::class -> serviceLookup(StringDecoder.decodePair("", 'N', '\u0003'))
            AlarmManager::class -> serviceLookup(StringDecoder.decodePair("", '\b', '\u0002'))
            NotificationManager::class -> serviceLookup(StringDecoder.decodePair("", 'Z', '\u0001'))
            KeyguardManager::class -> serviceLookup(StringDecoder.decodePair("", '\u00e9', '\u0005'))
            LocationManager::class -> serviceLookup(StringDecoder.decodeTriple("", 'A', '\u00bf', '\u0000'))
            SearchManager::class -> serviceLookup(StringDecoder.decodePair("", '\u00bb', '\u0001'))
            Vibrator::class -> serviceLookup(StringDecoder.decodePair("", '\u00f4', '\u0004'))
            ConnectivityManager::class -> serviceLookup(StringDecoder.decodeTriple("", '\u000b', 'F', '\u0000'))
            WifiManager::class -> serviceLookup(StringDecoder.decodePair("", '\u000b', '\u0001'))
            AudioManager::class -> serviceLookup(StringDecoder.decodePair("", '\u00fb', '\u0004'))
            MediaRouter::class -> serviceLookup(StringDecoder.decodeTriple("", 'y', '\u0091', '\u0003'))
            TelephonyManager::class -> serviceLookup(StringDecoder.decodePair("", '\n', '\u0002'))
            InputMethodManager::class -> serviceLookup(StringDecoder.decodePair("", '\u008e', '\u0001'))
            UiModeManager::class -> serviceLookup(StringDecoder.decodeTriple("", '\u00ae', '\u0086', '\u0000'))
            DownloadManager::class -> serviceLookup(StringDecoder.decodePair("", 'x', '\u0005'))
            BluetoothManager::class -> serviceLookup(StringDecoder.decodeTriple("", 'u', '\u00c1', '\u0000'))
            BatteryManager::class -> serviceLookup(StringDecoder.decodeTriple("", '\u00de', '\u00f7', '\u0003'))
            JobScheduler::class -> serviceLookup(StringDecoder.decodePair("", '\u00a0', '\u0003'))
            SubscriptionManager::class -> serviceLookup(StringDecoder.decodePair("", 'x', '\u0000'))
            NetworkStatsManager::class -> serviceLookup(StringDecoder.decodePair("", '\u00dc', '\u0004'))
            else -> throw BleRuntimeException(ActivityManager::class.simpleName!!)
        } as ActivityManager
        val runningAppProcesses: List<ActivityManager.RunningAppProcessInfo>? =
            activityManager.runningAppProcesses
        if (runningAppProcesses == null) {
            return false
        }
        val appProcessInfo =
            runningAppProcesses.firstOrNull { it.pid == android.os.Process.myPid() } ?: return false
        return appProcessInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    override fun startForegroundScanning(notification: Notification?) {
        // A null notification fails with IllegalArgumentException before the service is touched.
        val safeNotification = notification ?: throw IllegalArgumentException(StringDecoder.decodePair("", '\u008e', '\u0005'))
        BleScanService.startForegroundScanning(appContext, safeNotification)
    }

    override fun stopScanning() {
        // Clearing pending retries first keeps a queued retry from starting the scan after it was
        // stopped.
        handler.removeCallbacksAndMessages(null)
        BleScanService.stopScanning(appContext)
    }

    override fun enableHce() {
        // Below KitKat these calls do nothing; at KitKat and above they enable or disable the
        // NfcReaderService component.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidComponentUtil.toggleComponent(appContext, NfcReaderService::class.java, true)
        }
    }

    override fun disableHce() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidComponentUtil.toggleComponent(appContext, NfcReaderService::class.java, false)
        }
    }

    override fun enableNetworkOpeningsViaNfc() {
        // The flag is set on the NfcTagNetworkReaderActivity class rather than on this controller,
        // so every instance shares it.
        NfcTagNetworkReaderActivity.enabled = true
    }

    override fun disableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.enabled = false
    }

    override fun getNetworkParameters(): NetworkParameters {
        return this.networkReaderController.networkConfiguration()
    }

    override val isScanning: Boolean
        get() {
            // Reports whether BleScanService is running; a retry still waiting on the handler does
            // not count as scanning.
            return AndroidComponentUtil.isServiceRunning(appContext, BleScanService::class.java)
        }

    override fun countReaders(): Int {
        // Builds the full reader list on each call just to take its size.
        return scanConfiguration.rootOpeningTrigger.listReaders().size
    }

    override fun listReaders(): List<Reader> {
        return scanConfiguration.rootOpeningTrigger.listReaders()
    }

    override fun openReader(reader: Reader, type: OpeningType) {
        scanConfiguration.rootOpeningTrigger.openReader(reader, type)
    }

    override fun openNetworkReader(url: String) {
        // Uri.parse does not validate the string, so a malformed url still reaches the network
        // reader controller as a Uri.
        this.networkReaderController.openNetworkReader(Uri.parse(url))
    }

}
