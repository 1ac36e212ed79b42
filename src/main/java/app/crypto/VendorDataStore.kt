package app.crypto

import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Reads a reader's profile from its advertisement: the advertised name (AD types 08/09), the
 * 128-bit service UUID (06/07) and the vendor data in the manufacturer-specific data (FF, after
 * the two-byte company id), or the default vendor data where the advertisement has none.
 *
 * Vendor data: version, opening-type bits (1 proximity, 2 motion, 4 seamless), transmit power,
 * maximum, minimum and threshold signal levels (signed bytes), flag bits (1 connectable, 2 NFC tap
 * preferred, 4 enhanced tap), then the network address in UTF-8, if any.
 */
class VendorDataStore(private val defaultVendorData: ByteArray) {

    fun findProfile(advertisementData: ByteArray): BleDeviceProfile {
        var name = ""
        var serviceUuid: UUID? = null
        var vendorData = defaultVendorData
        var position = 0
        // Each AD element is a length byte, then a type byte, then length minus one value bytes.
        // For example, 02 01 06 gives type 01 with value [06].
        while (position < advertisementData.size) {
            val length = advertisementData[position].toInt() and 0xFF
            // A zero length or an element running past the end stops parsing; whatever was read
            // before it is kept.
            if (length == 0 || position + length >= advertisementData.size) {
                break
            }
            val type = advertisementData[position + 1].toInt() and 0xFF
            val value = advertisementData.copyOfRange(position + 2, position + 1 + length)
            when (type) {
                // A later name, UUID or vendor element replaces an earlier one.
                0x08, 0x09 -> name = String(value, Charsets.UTF_8)
                // Only the first 16 bytes are read, so the first UUID in a list wins.
                0x06, 0x07 -> if (value.size >= 16) serviceUuid = uuidOf(value)
                // Drops the two-byte company id; an element holding only the id leaves the vendor
                // data unchanged.
                0xFF -> if (value.size > 2) vendorData = value.copyOfRange(2, value.size)
            }
            position += 1 + length
        }
        return BleDeviceProfile(serviceUuid, record(vendorData), name, 0)
    }

    private fun uuidOf(littleEndian: ByteArray): UUID {
        // The UUID arrives little-endian: the first eight bytes become the least significant half,
        // byte-reversed.
        val buffer = ByteBuffer.wrap(littleEndian, 0, 16).order(ByteOrder.LITTLE_ENDIAN)
        val least = buffer.long
        val most = buffer.long
        return UUID(most, least)
    }

    private fun record(data: ByteArray): AdvertisementRecord {
        // Missing bytes read as 0; bytes are not masked, so signal levels stay signed, e.g. 0xC4
        // reads as -60.
        fun byteAt(index: Int): Int = if (index < data.size) data[index].toInt() else 0
        val types = mutableSetOf<OpeningType>()
        if (byteAt(1) and 1 != 0) types.add(OpeningType.PROXIMITY)
        if (byteAt(1) and 2 != 0) types.add(OpeningType.MOTION)
        if (byteAt(1) and 4 != 0) types.add(OpeningType.SEAMLESS)
        val flags = byteAt(6)
        // Only data longer than seven bytes carries an address; exactly eight bytes gives a
        // one-byte address.
        val networkAddress = if (data.size > 7) String(data, 7, data.size - 7, Charsets.UTF_8) else null
        return AdvertisementRecord(
            byteAt(0).toByte(), byteAt(2), byteAt(3), byteAt(4), byteAt(5),
            flags and 1 != 0, flags and 2 != 0, flags and 4 != 0,
            networkAddress, null, types
        )
    }
}
