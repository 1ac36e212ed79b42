/*
 * Describes a SESSION result event. The constructor passes ResultBase ten key/value pairs built
 * from the private fields, and nullable index and maxRetries are sent as -1 when absent. equals,
 * hashCode and toString are written by hand over the same ten fields, so startTime and endTime do
 * not affect equality or the text form. The secondary constructor covers sessions without index or
 * maxRetries.
 */
package app.crypto

import java.util.Collections

/**
 * Because of the explicit overrides below, the data-class equals, hashCode and toString are not
 * generated. copy and componentN still include every property, startTime and endTime among them.
 */
data class SessionInfo(
    private val aid: SecurityLevel,
    private val position: Int,
    private val size: Long,
    private val offset: String,
    private val credentialId: Long,
    private val counter: Long,
    private val keyIdentifier: Long,
    private val mode: String,
    private val index: Int?,
    private val maxRetries: Int?,
    val startTime: Int = 0,
    val endTime: Int = 0
) : ResultBase(EventType.SESSION,
    StringDecoder.decodeString("", 140.toChar(), 5.toChar()) to aid.name,
    StringDecoder.decodeString("", 218.toChar(), 0.toChar()) to position,
    StringDecoder.decodeString("", 114.toChar(), 2.toChar()) to size,
    StringDecoder.decodeString("", 221.toChar(), 0.toChar()) to offset,
    StringDecoder.decodeTwoPass("", 242.toChar(), 59.toChar(), 0.toChar()) to credentialId,
    StringDecoder.decodeTwoPass("", 65.toChar(), 33.toChar(), 2.toChar()) to counter,
    StringDecoder.decodeString("", 135.toChar(), 5.toChar()) to keyIdentifier,
    StringDecoder.decodeString("", 28.toChar(), 0.toChar()) to mode,
    StringDecoder.decodeTwoPass("", 56.toChar(), 118.toChar(), 1.toChar()) to (index ?: -1),
    StringDecoder.decodeString("", 179.toChar(), 0.toChar()) to (maxRetries ?: -1)) {

    /**
     * Passes null for index and maxRetries, so their ResultBase entries become -1 and toString
     * prints null for them. startTime and endTime take their defaults of 0.
     */
    constructor(
        aid: SecurityLevel,
        position: Int,
        size: Long,
        offset: String,
        credentialId: Long,
        counter: Long,
        keyIdentifier: Long,
        mode: String
    ) : this(aid, position, size, offset, credentialId, counter, keyIdentifier, mode, null, null)

    /**
     * Unlike the ten constructor pairs, this exposes only a single constant entry mapped to 1.
     */
    override val numericParams: Map<String, Number>
        get() = Collections.singletonMap<String, Number>(
            StringDecoder.decodeString("", 72.toChar(), 1.toChar()), 1)

    /**
     * Prints the ten compared fields in constructor order, each after its own decoded label. index
     * and maxRetries print as null when absent, not as the -1 used in the event pairs.
     */
    override fun toString(): String {
        return StringBuilder(StringDecoder.decodeString("", 151.toChar(), 2.toChar()))
            .append(aid).append(StringDecoder.decodeTwoPass("", 38.toChar(), 155.toChar(), 0.toChar())).append(position)
            .append(StringDecoder.decodeString("", 183.toChar(), 4.toChar())).append(size)
            .append(StringDecoder.decodeString("", 183.toChar(), 1.toChar()))
            .append(offset).append(StringDecoder.decodeString("", 108.toChar(), 2.toChar())).append(credentialId)
            .append(StringDecoder.decodeString("", 132.toChar(), 2.toChar())).append(counter)
            .append(StringDecoder.decodeTwoPass("", 168.toChar(), 240.toChar(), 1.toChar()))
            .append(keyIdentifier).append(StringDecoder.decodeString("", 6.toChar(), 3.toChar())).append(mode)
            .append(StringDecoder.decodeString("", 94.toChar(), 5.toChar())).append(index)
            .append(StringDecoder.decodeString("", 121.toChar(), 1.toChar()))
            .append(maxRetries).append(StringDecoder.decodeTwoPass("", 99.toChar(), 219.toChar(), 3.toChar())).toString()
    }

    /**
     * Multiplies by 31 and adds one field at a time, in the same order and over the same ten
     * fields that equals compares, so equal sessions hash alike. Int arithmetic wraps silently on
     * overflow.
     */
    override fun hashCode(): Int {
        var result = aid.hashCode()
        result = 31 * result + position
        // Folds the high 32 bits of the Long into the low ones before truncating. For example,
        // size 0x1_0000_0002 gives 1 after the shift and 0x1_0000_0003 after the xor, so it adds
        // 3.
        result = 31 * result + (size xor (size ushr 32)).toInt()
        result = 31 * result + offset.hashCode()
        result = 31 * result + (credentialId xor (credentialId ushr 32)).toInt()
        result = 31 * result + (counter xor (counter ushr 32)).toInt()
        result = 31 * result + (keyIdentifier xor (keyIdentifier ushr 32)).toInt()
        result = 31 * result + mode.hashCode()
        // A null index contributes 0, while a non-null index contributes its own hash.
        result = 31 * result + (index?.hashCode() ?: 0)
        result = 31 * result + (maxRetries?.hashCode() ?: 0)
        return result
    }

    /**
     * Compares the same ten fields hashCode uses. startTime and endTime are left out, so two
     * sessions that differ only in those are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The is check also accepts subclasses of SessionInfo.
        if (other !is SessionInfo) return false

        if (aid != other.aid) return false
        if (position != other.position) return false
        if (size != other.size) return false
        if (offset != other.offset) return false
        if (credentialId != other.credentialId) return false
        if (counter != other.counter) return false
        if (keyIdentifier != other.keyIdentifier) return false
        if (mode != other.mode) return false
        if (index != other.index) return false
        if (maxRetries != other.maxRetries) return false

        return true
    }

    companion object {
        @JvmField
        val TEXT_01 = StringDecoder.decodeString("", 226.toChar(), 1.toChar())

        @JvmField
        val TEXT_02 = StringDecoder.decodeString("", 26.toChar(), 5.toChar())

        @JvmField
        val TEXT_03 = StringDecoder.decodeString("", 86.toChar(), 0.toChar())

        @JvmField
        val TEXT_04 = StringDecoder.decodeTwoPass("", 246.toChar(), 183.toChar(), 0.toChar())

        @JvmField
        val TEXT_05 = StringDecoder.decodeString("", 20.toChar(), 3.toChar())

        @JvmField
        val TEXT_06 = StringDecoder.decodeTwoPass("", 56.toChar(), 195.toChar(), 0.toChar())

        @JvmField
        val TEXT_07 = StringDecoder.decodeString("", 40.toChar(), 2.toChar())

        @JvmField
        val TEXT_08 = StringDecoder.decodeTwoPass("", 160.toChar(), 81.toChar(), 0.toChar())

        @JvmField
        val TEXT_09 = StringDecoder.decodeString("", 230.toChar(), 1.toChar())

        @JvmField
        val TEXT_10 = StringDecoder.decodeTwoPass("", 100.toChar(), 137.toChar(), 1.toChar())

        @JvmField
        val TEXT_11 = StringDecoder.decodeTwoPass("", 154.toChar(), 223.toChar(), 3.toChar())

        @JvmField
        val TEXT_12 = StringDecoder.decodeTwoPass("", 196.toChar(), 43.toChar(), 2.toChar())
    }
}
