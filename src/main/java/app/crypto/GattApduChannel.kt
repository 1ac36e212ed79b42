package app.crypto

/**
 * The APDU channel of one GATT connection: frames written by the other side go in, the frames
 * of the answers come out.
 */
interface GattApduChannel {
    /** @return whether the channel takes the connection */
    fun accept(device: DeviceInfo): Boolean

    fun reset()

    /** A write is about to come in. */
    fun beginWrite()

    fun writeData(data: ByteArray)

    /**
     * Pairs with takePendingData, which hands over the waiting frame.
     */
    fun hasPendingData(): Boolean

    fun takePendingData(): ByteArray

    fun setMtu(mtu: Int)
}
