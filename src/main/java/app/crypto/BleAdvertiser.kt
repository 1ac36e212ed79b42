/*
 * Runs Bluetooth LE advertising in two groups, each with one advertising set per index from the
 * config. startAdvertising starts a cleanup timer, then connectable service sets, and, if the
 * config enables it, non-connectable timed beacon sets; stopAdvertising stops the timer and both
 * groups. The callback objects kept in serviceCallbacks and timedCallbacks are what stopping uses
 * to find each set. Start results arrive asynchronously through the inner callback classes, which
 * report to the base class's notify methods.
 */
package app.crypto

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.mobilekeys.common.tools.StringUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Advertises BLE service and beacon UUIDs.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleAdvertiser(
    context: Context,
    taskQueue: TaskQueue,
    config: AdvertiseConfig,
    resources: ResourceProvider
) : BleAdvertiserBase(taskQueue, context, config, resources), EventListener<Any> {

    /**
     * Kotlin treats the platform value from the adapter as non-null; it is read once, at
     * construction.
     */
    private val advertiser: BluetoothLeAdvertiser
    /**
     * Replaced, not appended, on each start, so a stop only reaches sets begun by the latest
     * start.
     */
    private var serviceCallbacks: List<AdvertiseCallback> = emptyList()
    private var timedCallbacks: List<AdvertiseCallback> = emptyList()
    /**
     * Built with this instance as its listener and a period of ten minutes (600000 ms).
     */
    private val timeoutTimer: CleanupTimer<Any>

    init {
        // Below API 21 the constructor throws, so no instance exists on such devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            timeoutTimer = CleanupTimer(taskQueue, this, TIMEOUT_MILLIS)
            advertiser = bluetoothManager.adapter.bluetoothLeAdvertiser
        } else {
            throw RuntimeException(StringDecoder.decode("", '\u0016', '\u0005'))
        }
    }

    @SuppressLint("MissingPermission")
    override fun startAdvertising(): Boolean {
        // The timer starts before any set is requested.
        timeoutTimer.start()
        startServiceAdvertising()
        if (config.isTimedAdvertising) {
            startTimedAdvertising()
        }
        // Always true: success or failure of each set is reported later through the callbacks.
        return true
    }

    @SuppressLint("MissingPermission")
    override fun stopAdvertising(): Boolean {
        // Both groups are stopped even if timed advertising never ran; an empty callback list just
        // skips its loop.
        timeoutTimer.stop()
        stopServiceAdvertising()
        stopTimedAdvertising()
        return true
    }

    override fun isBluetoothEnabled(): Boolean {
        return BleSupportHelper.isBleEnabled(context)
    }

    @SuppressLint("MissingPermission")
    private fun startServiceAdvertising() {
        // Changes the name of the device's adapter, and only when a name is configured.
        if (!config.deviceName.isNullOrEmpty()) {
            bluetoothManager.adapter.name = config.deviceName
        }
        val indicies = config.getIndices()
        val callbacks: MutableList<AdvertiseCallback> = ArrayList()
        for (index in indicies) {
            // Connectable with no timeout, so these sets run until stopAdvertising.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(config.advertiseMode)
                .setConnectable(true)
                .setTxPowerLevel(config.txPowerLevel)
                .build()
            // Each index yields its own service UUID from the configured base.
            val serviceUUID = AdvertisementRecord.uuidForService(config.serviceUuidBase, index)
            val builder = AdvertiseData.Builder()
                .setIncludeDeviceName(!StringUtils.isEmpty(config.deviceName))
                .setIncludeTxPowerLevel(true)
                .addServiceUuid(ParcelUuid(serviceUUID))
            val serviceAdvertiseCallback = ServiceAdvertiseCallback()
            var data: AdvertiseData
            // Beacon-only puts the short beacon data into the main packet; otherwise the longer
            // manufacturer data goes into the scan response, leaving the main packet with the
            // name, power level and service UUID.
            if (config.isBeaconOnly) {
                // beacon uuid and major only, in the main packet
                val manufacturerData = AdvertisementRecord.beaconManufacturerData(
                    config.beaconUuid, config.beaconMajor
                )
                builder.addManufacturerData(config.manufacturerId, manufacturerData)
                data = builder.build()
                advertiser.startAdvertising(settings, data, serviceAdvertiseCallback)
            } else {
                // service uuid goes into the main packet
                data = builder.build()
                // manufacturer data built from the beacon and key fields
                val manufacturerData = AdvertisementRecord.fullManufacturerData(
                    config.beaconUuid,
                    config.beaconMajor,
                    config.beaconMinor,
                    config.referencePower,
                    config.proximityKey,
                    config.securityKey,
                    config.sessionId,
                    config.isBeaconOnly,
                    config.counter,
                    config.epoch,
                    config.checkSumSeed
                )

                // the manufacturer data goes into the scan response
                val responseData = AdvertiseData.Builder()
                    .addManufacturerData(config.manufacturerId, manufacturerData)
                    .build()
                advertiser.startAdvertising(settings, data, responseData, serviceAdvertiseCallback)
            }
            // Each callback is kept, since it is the handle stopAdvertising passes to the
            // advertiser.
            callbacks.add(serviceAdvertiseCallback)
        }
        serviceCallbacks = callbacks
    }

    /**
     * Ignores its argument; it acts only while timed advertising is running.
     */
    override fun onEvent(state: Any?) {
        if (isTimedRunning()) {
            expireTimedAdvertising()
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopServiceAdvertising() {
        for (callback in serviceCallbacks) {
            advertiser.stopAdvertising(callback)
        }
        // Base-class bookkeeping runs after every service set has been asked to stop.
        super.finishServiceStop()
    }

    @SuppressLint("MissingPermission")
    private fun startTimedAdvertising() {
        // Unlike the service path, this sets the name without checking it for null or empty.
        bluetoothManager.adapter.name = config.deviceName
        val indicies = config.getIndices()
        val callbacks: MutableList<AdvertiseCallback> = ArrayList()
        for (index in indicies) {
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(config.advertiseMode)
                .setConnectable(false)
                .setTimeout(60000)
                .setTxPowerLevel(config.txPowerLevel)
                .build()
            val data = buildBeaconData(config, index)
            val callback = TimedAdvertiseCallback()
            advertiser.startAdvertising(settings, data, callback)
            callbacks.add(callback)
        }
        timedCallbacks = callbacks
    }

    /**
     * Builds an AdvertiseData object with manufacturer data (company id 0x4C)
     * carrying the beacon UUID for the given index.
     */
    private fun buildBeaconData(config: AdvertiseConfig, index: Int): AdvertiseData {
        // Sized for 2 prefix bytes, 16 UUID bytes, 4 key bytes and 1 marker byte (2+16+4+1 = 23);
        // writing more than 23 bytes would throw BufferOverflowException.
        val manufacturerData = ByteBuffer.allocate(23)
        // beacon type prefix 0x02 0x15
        manufacturerData.put(0x02.toByte())
        manufacturerData.put(0x15.toByte())

        // beacon UUID bytes
        val uuid = AdvertisementRecord.uuidForBeacon(config.beaconUuidBase, index)
        val uuidBytes = uuid.uuidToBytes()
        for (b in uuidBytes) {
            manufacturerData.put(b)
        }

        // first 4 bytes of the beacon key
        val proximityHex = HexUtils.toBytes(config.beaconKeyHex)
        // take(4) gives fewer bytes for a shorter key, leaving the last slots before the marker at
        // zero.
        for (b in proximityHex.take(4)) {
            manufacturerData.put(b)
        }

        // Written right after the key bytes, so with a full-length key it fills byte 22, the last
        // slot.
        manufacturerData.put((-75).toByte()) // marker byte 0xB5
        // array() returns the whole 23-byte backing array, including any unwritten zero bytes.
        return AdvertiseData.Builder()
            .addManufacturerData(0x4c, manufacturerData.array())
            .build()
    }

    @SuppressLint("MissingPermission")
    private fun stopTimedAdvertising() {
        for (callback in timedCallbacks) {
            advertiser.stopAdvertising(callback)
        }
        // Called after all timed sets are asked to stop, as in the service path.
        super.finishTimedStop()
    }

    /**
     * One instance per service set; every set's success or failure reaches the same notify
     * methods, so they may run once per index.
     */
    inner class ServiceAdvertiseCallback : AdvertiseCallback() {

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            notifyServiceStarted()
        }

        override fun onStartFailure(errorCode: Int) {
            notifyServiceFailed()
        }
    }

    /**
     * Same per-set reporting for the timed group; the error code is not passed on.
     */
    inner class TimedAdvertiseCallback : AdvertiseCallback() {

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            notifyTimedStarted()
        }

        override fun onStartFailure(errorCode: Int) {
            notifyTimedFailed()
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(BleAdvertiser::class.java)
        private val TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10)
    }
}
