package app.crypto

/**
 * The device at the other end of a GATT connection, and the reader it is when the phone is the
 * central.
 */
class DeviceInfo @JvmOverloads constructor(
    private val address: String,
    val name: String?,
    val reader: ReaderHandle? = null
) {
    /**
     * Starts false for each new instance; callers set it as the subscription changes.
     */
    var isSubscribed: Boolean = false

    fun address(): String = address
}
