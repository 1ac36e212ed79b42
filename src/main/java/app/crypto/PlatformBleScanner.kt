package app.crypto

import android.annotation.TargetApi
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.assaabloy.mobilekeys.api.ble.ScanMode
import java.util.Collections
import java.util.TreeMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Drives Android's BluetoothLeScanner for BleScannerBase. startScan builds one service-UUID filter
 * per configured lock reader, picks a platform scan mode from the configured ScanMode and the
 * active flag, and replaces any running scan with a new callback. Each result is posted to the
 * task queue. There its RSSI is raised by a step from the companion's threshold table, it becomes
 * an LeScanResult with a millisecond timestamp, and it goes to deliverResult. scanCallback and
 * scanMode record the running scan, which stopScan and the restart check in startScan rely on.
 * activate and deactivate flip the flag before calling updateScanning.
 */
@TargetApi(21)
open class PlatformBleScanner(
    context: Context,
    taskQueue: TaskQueue,
    config: ScanSettingsSource,
    binding: ScanEventListener,
) : BleScannerBase(context, taskQueue, config, binding), ScanEventNotifier {

    /**
     * Callback of the running platform scan, or null when none is running; stopScan needs this
     * exact instance to stop the scan.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * Platform scan mode of the last scan that started; it is set only after a successful start.
     */
    private var scanMode: Int = 0
    /**
     * Chooses between BALANCED and LOW_POWER when the configured ScanMode is
     * OPTIMIZE_POWER_CONSUMPTION.
     */
    private var active: Boolean = false

    fun isActive(): Boolean = this.active

    private fun setActive(value: Boolean) {
        this.active = value
    }

    private fun obtainScanner(): BluetoothLeScanner? {
        return getBluetoothAdapter().bluetoothLeScanner
    }

    /**
     * A scan may start only when the base reports it available and not already scanning.
     */
    override fun canStart(): Boolean =
        isAvailable() && !isScanning()

    override fun cancelScan() {
        stopScan()
    }

    override fun dismissScan() {
        stopScan()
    }

    override fun onIdle() = Unit

    override fun onReset() = Unit

    /**
     * The callback is cleared only when a scanner could be obtained, so a later call can retry
     * stopping it. The result is true in every case.
     */
    override fun stopScan(): Boolean {
        val cb = scanCallback
        if (cb != null) {
            val scanner = obtainScanner()
            if (scanner != null) {
                scanner.stopScan(cb)
                scanCallback = null
            }
        }
        return true
    }

    override fun startScan(): Boolean {
        try {
            // An unsupported ScanMode throws here, and the catch below turns that into a logged
            // warning and false.
            val mode = scanModeFor(active)
            // The scan is left running when its mode already matches, so activate or deactivate
            // restarts it only if the mode changes.
            if (isScanning() && mode == scanMode) {
                return false
            }
            val scanner = obtainScanner() ?: return false
            val mapping = config.lockServiceCodeUuids()
            // One builder is reused for every filter: each call to setServiceUuid overwrites the
            // UUID, and each call to build yields a separate filter.
            val builderInit = config.scanFilterBuilder() ?: ScanFilter.Builder()
            val filters = ArrayList<ScanFilter>(mapping.size)
            mapping.values.forEach { reader ->
                val uuid = reader.serviceUuid
                filters.add(builderInit.setServiceUuid(ParcelUuid(uuid)).build())
            }
            // Settings supplied by config take precedence over the ones built from the chosen
            // mode.
            val settings = config.scanSettings() ?: buildSettings(mode).build()
            // Stops the previous scan through its own callback before the new callback replaces
            // the reference.
            stopScan()
            val callback = ScanCallbackImpl()
            scanCallback = callback
            scanner.startScan(filters, settings, callback)
            scanMode = mode
            return true
        } catch (e: SecurityException) {
            logger.warn("The scan could not start", e)
        } catch (e: Exception) {
            logger.warn("The scan could not start", e)
        }
        return false
    }

    override fun deactivate() {
        // The flag is set before updateScanning so that any scan it starts reads the new value in
        // scanModeFor.
        setActive(false)
        updateScanning()
    }

    override fun activate() {
        setActive(true)
        updateScanning()
    }

    fun getScanMode(): Int = scanMode

    /**
     * Report delay 0 asks for results one by one rather than batched. The method is open so that
     * subclasses can add settings.
     */
    open fun buildSettings(mode: Int): ScanSettings.Builder =
        ScanSettings.Builder()
            .setScanMode(mode)
            .setReportDelay(0L)

    /**
     * Example: OPTIMIZE_POWER_CONSUMPTION maps to SCAN_MODE_BALANCED while active and to
     * SCAN_MODE_LOW_POWER while inactive. OPTIMIZE_PERFORMANCE maps to LOW_LATENCY whatever the
     * flag is.
     */
    private fun scanModeFor(activeMode: Boolean): Int {
        val m = config.scanMode()
        return when (m) {
            ScanMode.OPTIMIZE_PERFORMANCE -> ScanSettings.SCAN_MODE_LOW_LATENCY
            ScanMode.OPTIMIZE_POWER_CONSUMPTION ->
                if (activeMode) ScanSettings.SCAN_MODE_BALANCED else ScanSettings.SCAN_MODE_LOW_POWER
            else -> throw UnsupportedOperationException("")
        }
    }

    @TargetApi(21)
    private inner class ScanCallbackImpl : ScanCallback() {

        override fun onScanFailed(errorCode: Int) {
            updateScanning()
        }

        /**
         * Work is posted to the task queue, so delivery runs there and not on the platform's
         * callback thread.
         */
        override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult) {
            val host = getHost(this@PlatformBleScanner)
            host.post(Runnable {
                try {
                    val device = result.device
                    // Example: a raw RSSI of -50 finds key -52, whose offset is 7, so -43 is
                    // reported.
                    val adjust = lookupOffset(result.rssi)
                    val addr = device.address
                    val rssi = result.rssi + adjust
                    val scanData = result.scanRecord!!
                    val bytes = scanData.bytes
                    // Converts nanoseconds to milliseconds; 5_000_000_000 ns becomes 5000.
                    val ts = result.timestampNanos / 1_000_000L
                    val scanResult = LeScanResult.create(addr, rssi, bytes, ts)
                    dispatchResult(this@PlatformBleScanner, scanResult)
                    scanResult.process()
                } catch (e: SecurityException) {
                }
            })
        }

        override fun onBatchScanResults(results: MutableList<android.bluetooth.le.ScanResult>) {
            // The comparator orders by ascending RSSI, so the weakest results are posted first.
            Collections.sort(results, getRssiComparator())
            val iter = results.iterator()
            while (iter.hasNext()) {
                val res = iter.next()
                val host = getHost(this@PlatformBleScanner)
                host.post(Runnable {
                    try {
                        val device = res.device
                        val addr = device.address
                        val adjust = lookupOffset(res.rssi)
                        val rssi = res.rssi + adjust
                        val scanData = res.scanRecord!!
                        val bytes = scanData.bytes
                        val ts = res.timestampNanos / 1_000_000L
                        val scanResult = LeScanResult.create(addr, rssi, bytes, ts)
                        dispatchResult(this@PlatformBleScanner, scanResult)
                        scanResult.process()
                    } catch (e: SecurityException) {
                    }
                })
            }
        }
    }

    companion object RssiTable {
        private val logger = LoggerFactory.getLogger(PlatformBleScanner::class.java)
        private val rssiComparator: Comparator<android.bluetooth.le.ScanResult> = RssiComparator
        /**
         * Keys are RSSI thresholds and values are offsets. Int.MIN_VALUE catches every reading at
         * or below -70, which gets offset 0.
         */
        private val rssiThresholds = TreeMap<Int, Int>().apply {
            put(-43, 10)
            put(-46, 9)
            put(-49, 8)
            put(-52, 7)
            put(-55, 6)
            put(-58, 5)
            put(-61, 4)
            put(-64, 3)
            put(-67, 2)
            put(-70, 1)
            put(Int.MIN_VALUE, 0)
        }

        // Correction for the highest threshold strictly below the given RSSI
        fun lookupOffset(rssi: Int): Int = getRssiTable().lowerEntry(rssi).value

        private fun getHost(scanner: PlatformBleScanner): TaskQueue = scanner.taskQueue

        private fun dispatchResult(scanner: PlatformBleScanner, result: LeScanResult) =
            scanner.deliverResult(result)

        fun getLogger(): Logger = logger

        fun getRssiComparator(): Comparator<android.bluetooth.le.ScanResult> = rssiComparator

        fun getRssiTable(): TreeMap<Int, Int> = rssiThresholds

        private object RssiComparator : Comparator<android.bluetooth.le.ScanResult> {
            override fun compare(
                a: android.bluetooth.le.ScanResult,
                b: android.bluetooth.le.ScanResult,
            ): Int {
                val ra = a.rssi
                val rb = b.rssi
                // A negative result places a first, for example -80 before -60.
                return ra - rb
            }
        }
    }
}
