package app.crypto

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.CRC32

/**
 * What a reader's advertisement tells: its protocol version, transmit power, the signal levels of
 * its opening ranges, whether it can be connected to, how it prefers to be opened, and its
 * network address if it has one.
 */
class AdvertisementRecord(
    val protocolVersion: Byte,
    val txPower: Int,
    val rssiMax: Int,
    val rssiMin: Int,
    val rssiThreshold: Int,
    val isConnectable: Boolean,
    val isNfcTapPreferred: Boolean,
    val isEnhancedTapSupported: Boolean,
    val networkAddress: String?,
    val scanResponseData: ByteArray?,
    val supportedOpeningTypes: Set<OpeningType>
) {
    fun supportsOpeningType(type: OpeningType): Boolean = type in supportedOpeningTypes

    /**
     * The byte widens with its sign, so a version byte of 0x80 gives -128.
     */
    fun getProfileVersion(): CommunicationProfileVersion = CommunicationProfileVersion(protocolVersion.toInt())

    fun getVersion(): CommunicationProfileVersion = getProfileVersion()

    companion object {
        /** The UUID of service n: the base with n added to its first 32 bits. */
        @JvmStatic
        fun uuidForService(base: String, index: Int): UUID = offset(base, index)

        @JvmStatic
        fun getServiceUuid(base: String, id: Int): UUID = uuidForService(base, id)

        @JvmStatic
        fun getCharacteristicUuid(base: String, id: Int): UUID = offset(base, id)

        @JvmStatic
        fun uuidForBeacon(base: String, index: Int): UUID = offset(base, index)

        private fun offset(base: String, index: Int): UUID {
            val uuid = UUID.fromString(base)
            // Index 1 on the base 00000000-0000-1000-8000-00805f9b34fb gives
            // 00000001-0000-1000-8000-00805f9b34fb; the sum wraps on overflow and a negative index
            // subtracts.
            return UUID(uuid.mostSignificantBits + (index.toLong() shl 32), uuid.leastSignificantBits)
        }

        /** Beacon UUID and major, for adverts that carry only the beacon. */
        @JvmStatic
        fun beaconManufacturerData(beaconUuid: UUID, major: Int): ByteArray =
            ByteBuffer.allocate(18).put(beaconUuid.uuidToBytes()).putShort(major.toShort()).array()

        /**
         * Major, minor, reference power, a flag byte (1: beacon only), session id, counter, epoch
         * seconds, the proximity and security keys, then a CRC-32 of all this started from the
         * seed; the beacon UUID is not repeated, so that the data fits a legacy advert.
         */
        @JvmStatic
        fun fullManufacturerData(
            beaconUuid: UUID, major: Int, minor: Int, referencePower: Int, proximityKey: ByteArray,
            securityKey: ByteArray, sessionId: Int, beaconOnly: Boolean, counter: Int, epoch: Long, checkSumSeed: Int
        ): ByteArray {
            // The 14 fixed bytes are major 2, minor 2, power 1, flag 1, session 2, counter 2,
            // epoch 4. Session id and counter keep their low 16 bits, the epoch its low 32.
            val body = ByteBuffer.allocate(14 + proximityKey.size + securityKey.size)
                .putShort(major.toShort()).putShort(minor.toShort())
                .put(referencePower.toByte()).put(if (beaconOnly) 1 else 0).putShort(sessionId.toShort())
                .putShort(counter.toShort()).putInt(epoch.toInt()).put(proximityKey).put(securityKey)
            val crc = CRC32()
            // The seed goes in first as 4 big-endian bytes, so a reader checking the CRC must
            // start from the same seed.
            crc.update(ByteBuffer.allocate(4).putInt(checkSumSeed).array())
            crc.update(body.array(), 0, body.position())
            // Body plus the CRC as 4 big-endian bytes; with empty keys the result is 18 bytes.
            return ByteBuffer.allocate(body.position() + 4).put(body.array(), 0, body.position()).putInt(crc.value.toInt()).array()
        }
    }
}
