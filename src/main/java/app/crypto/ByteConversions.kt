/*
 * Extensions for converting byte arrays to and from hex text and packing a UUID into 16 bytes.
 */
package app.crypto

import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.nio.ByteBuffer
import java.util.UUID

fun ByteArray.toHexString() =
    HexUtils.toHex(this)

fun String.hexToBytes() =
    HexUtils.toBytes(this)

fun UUID.uuidToBytes(): ByteArray {
    // ByteBuffer defaults to big-endian, so the high 64 bits fill bytes 0–7.
    val bb = ByteBuffer.wrap(ByteArray(16))
    bb.putLong(mostSignificantBits)
    bb.putLong(leastSignificantBits)
    return bb.array()
}
