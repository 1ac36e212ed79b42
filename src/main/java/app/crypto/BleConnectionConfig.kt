/*
 * Supplies fixed advertising and GATT session settings through the AdvertiseConfig and
 * GattSessionConfig interfaces, with only the channel list coming from the constructor. Apart from
 * getChannels, each override returns a constant, null or a decoded string. toDeviceProfile gathers
 * the power, RSSI and opening-type getters into an AdvertisementRecord. It pairs that record with
 * a UUID obtained from a reflective static call to build a BleDeviceProfile.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.ble.OpeningType
import reflection.ReflectionNames
import java.lang.reflect.InvocationTargetException
import java.util.UUID

/**
 * getChannels returns the list held here without copying it, so later changes a caller makes to a
 * mutable list show through.
 */
class BleConnectionConfig(private val channels: List<Int>) : AdvertiseConfig, GattSessionConfig {
    override fun getAdvertisingTag(): String {
        return StringDecoder.decodeTwoPass("", '6', '»', '\u0002')
    }

    override fun getSecondaryTag(): String {
        return StringDecoder.decodeTwoPass("", ' ', 'x', '\u0000')
    }

    override fun getFilterMode(): Int {
        return 0
    }

    override fun isConnectable(): Boolean {
        return true
    }

    override fun getAlias(): String? {
        return null
    }

    override fun getConnectionPriority(): Int {
        return 0
    }

    override fun getLocalName(): String {
        return StringDecoder.decodeString("", '£', '\u0000')
    }

    override fun getTxPower(): Int {
        return -39
    }

    override fun isDebugMode(): Boolean {
        return false
    }

    override fun getRssiThreshold(): Int {
        return -75
    }

    override fun shouldNegotiateMtu(): Boolean {
        return true
    }

    override fun getIntervalMillis(): Long {
        return 1000
    }

    override fun getRssiMax(): Int {
        return -65
    }

    override fun getConnectionTimeout(): Int {
        return 2000
    }

    override fun getRetryCount(): Int {
        return 2
    }

    override fun isLowPower(): Boolean {
        return false
    }

    override fun getDeviceName(): String? {
        return null
    }

    override fun getChannels(): List<Int> {
        return channels
    }

    fun toDeviceProfile(): BleDeviceProfile {
        // The arguments are positional and the four RSSI and power values are all Int, so swapping
        // getRssiMax and getRssiMin would still compile.
        val data1 = AdvertisementRecord(
            1.toByte(),
            getTxPower(),
            getRssiMax(),
            getRssiMin(),
            getRssiThreshold(),
            false,
            false,
            false,
            null,
            null,
            getOpeningTypes()
        )
        // The UUID factory method is looked up by name at runtime.
        val method = UUID::class.java.getMethod(ReflectionNames.decode("", '[', 'C', '\u0001'))
        // Unwraps the reflective wrapper so that callers see the exception thrown by the invoked
        // method itself.
        val call = try {
            // A null receiver works because the looked-up method takes no arguments and is invoked
            // statically; getMethod was given no parameter types.
            method.invoke(null)
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }
        // The cast throws ClassCastException if the reflected method returns anything other than a
        // UUID.
        return BleDeviceProfile(call as UUID, data1, "", 0)
    }

    /**
     * Returns a new one-element set on each call, and toDeviceProfile passes it into the
     * advertisement record.
     */
    override fun getOpeningTypes(): Set<OpeningType> {
        return setOf(OpeningType.PROXIMITY)
    }

    override fun getRssiMin(): Int {
        return -65
    }

    override fun getMaxRetries(): Int {
        return 2
    }

    override fun isMtuNegotiable(): Boolean {
        return true
    }

    override fun getSecondaryAlias(): String? {
        return null
    }

    override fun getApduTimeout(): Int {
        return 500
    }

    override fun getAdvMode(): Int {
        return 0
    }

    override fun getEotPayload(): ByteArray {
        return byteArrayOf()
    }

    override fun getApduFragmentTimeout(): Int {
        return 100
    }

    override fun autoConnect(): Boolean {
        return false
    }

    override fun getDisconnectionTimeout(): Int {
        return 5000
    }

    override fun isResumable(): Boolean {
        return false
    }

    override fun transportFlags(): Int {
        return 0
    }

    override fun physicalFlags(): Int {
        return 0
    }

    override fun getVendorId(): Int {
        return 302
    }
}
