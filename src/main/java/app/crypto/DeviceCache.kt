/*
 * Tracks proximity devices seen in scan results, keyed by address, and removes those not seen
 * within the scan timeout. onScanResult creates or updates a device and reports it to the
 * ConnectionPolicy as appeared or updated. cleanupExpired runs through an ElapsedTimeNotifier and
 * CleanupTimer, removes stale entries and reports them as disappeared. A running count of
 * connectable devices lets the notifier hear when the first one arrives and when it drops to zero.
 * Listeners and callers receive copies from copyDevice, not the stored instances.
 */
package app.crypto

import java.util.Collections
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class DeviceCache<T : ProximityDevice>(
    private val config: ScanSettingsSource,
    taskQueue: TaskQueue,
    private val listener: ConnectionPolicy,
    private val notifier: ScanEventNotifier,
) {
    private val logger: Logger = LoggerFactory.getLogger(DeviceCache::class.java)
    /**
     * Keys are the exact address strings from scan results, but findByAddress matches
     * case-insensitively.
     */
    private val devices: MutableMap<String, T> = Collections.synchronizedMap(LinkedHashMap<String, T>())
    private val cleanupScheduler: ElapsedTimeNotifier<T> = ElapsedTimeNotifier(devices) { currentTime: Long -> cleanupExpired(currentTime) }
    private val cleanupTimer: CleanupTimer<T> = CleanupTimer(taskQueue, cleanupScheduler, config.scanCleanupInterval())
    private val vendorDataStore: VendorDataStore = VendorDataStore(config.defaultAdvertisementVendorData())
    /**
     * Incremented when a connectable device is inserted, decremented when one expires, and reset
     * by clear.
     */
    private var connectableCount: Int = 0

    abstract fun createDevice(address: String, profile: BleDeviceProfile): T

    abstract fun copyDevice(device: T): T

    fun getDevices(): List<T> {
        return getSortedDevices()
    }

    fun findByAddress(address: String): T? {
        return devices.values.firstOrNull { it.address().equals(address, ignoreCase = true) }
    }

    open fun restartScan() {
        cleanupTimer.resetTimer()
        stopTimer()
    }

    open fun startScan() {
        cleanupTimer.resetTimer()
    }

    private fun stopTimer() {
        cleanupTimer.stop()
    }

    open fun clear() {
        devices.clear()
        connectableCount = 0
    }

    fun onScanResult(scanResult: LeScanResult): T {
        // Read before any insert, so onFirstDeviceFound fires only when the map goes from empty to
        // non-empty.
        val hadDevices = hasDevices()
        var isNew = false
        var firstConnectable = false

        val address = scanResult.address()
        val profile = vendorDataStore.findProfile(scanResult.advertisementData())
        var device = devices[address]
        if (device == null) {
            isNew = true
            device = createDevice(address, profile)
            val record = device.profile.advertisementRecord
            // firstConnectable becomes true only when the count moves from 0 to 1, such as on the
            // first connectable device after clear.
            if (record.isConnectable) {
                connectableCount++
                firstConnectable = connectableCount == 1
            }
            devices[address] = device!!
        }
        device!!.updateFrom(scanResult, profile, config.rssiSensitivity())
        if (!hadDevices) {
            notifier.onFirstDeviceFound()
        }
        if (firstConnectable) {
            notifier.onFirstConnectableFound()
        }
        val copied = copyDevice(device)
        if (isNew) {
            listener.onReaderAppeared(copied)
        } else {
            listener.onReaderUpdated(copied)
        }
        return copied
    }

    fun cleanupExpired(currentTime: Long) {
        val hadDevices = hasDevices()
        // With currentTime 10000 and a timeout of 3000, the cutoff is 7000. A device last seen at
        // 6999 is removed, and one seen at 7000 stays.
        val timeCutoff = currentTime - config.scanTimeout()
        devices.entries.removeAll { element ->
            if (timeCutoff > element.value.rssiTracker.lastSeen()) {
                val record = element.value.profile.advertisementRecord
                if (record.isConnectable) {
                    connectableCount--
                    if (connectableCount <= 0) {
                        notifier.onConnectablesEmptied()
                    }
                }
                val copied = copyDevice(element.value)
                listener.onReaderDisappeared(copied)
                return@removeAll true
            }
            return@removeAll false
        }
        if (!hasDevices() && hadDevices) {
            notifier.onDevicesEmptied()
        }
    }

    private fun hasDevices(): Boolean {
        return devices.isNotEmpty()
    }

    // Highest priority first
    private fun getSortedDevices(): List<T> {
        // Sorts by descending priority, so b is compared against a.
        return devices.values.sortedWith { a, b -> b.rssiTracker.priority().compareTo(a.rssiTracker.priority()) }
    }
}
