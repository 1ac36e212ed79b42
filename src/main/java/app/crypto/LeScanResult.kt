package app.crypto

/**
 * One scan result: the device's address, its signal (with the scanner's boost), its
 * advertisement bytes and when it was seen, in milliseconds of the elapsed-realtime clock.
 */
class LeScanResult private constructor(
    private val address: String,
    private val rssi: Int,
    private val advertisementData: ByteArray,
    private val timestamp: Long
) {
    fun address(): String = address

    /**
     * A fresh copy on each call, as create also copies, so callers cannot alter the stored bytes.
     */
    fun advertisementData(): ByteArray = advertisementData.copyOf()

    fun getRssi(): Int = rssi

    /**
     * Milliseconds: the scanner's nanosecond timestamp divided by 1,000,000.
     */
    fun getTimestamp(): Long = timestamp

    /**
     * Marks the result as handled; it holds nothing to release.
     */
    fun process() = Unit

    companion object {
        @JvmStatic
        fun create(address: String, rssi: Int, advertisementData: ByteArray, timestampMs: Long): LeScanResult =
            LeScanResult(address, rssi, advertisementData.copyOf(), timestampMs)
    }
}
