package app.crypto

/**
 * The mobile keys as a reader's channel sees them: whether a session is open or was lost, and
 * the exchange of APDUs.
 */
interface ChannelInfo {
    /**
     * ChunkedApduChannel treats a BleRuntimeException from startSession as a refusal of the
     * reader.
     */
    val isSessionLost: Boolean
    val isOpen: Boolean
    val priority: Int
    val description: String?

    /**
     * Opens the session; its answer, if any, goes to the reader first.
     */
    fun startSession(): ByteArray?

    /**
     * @return the response to a command APDU
     */
    fun transmitBytes(command: ByteArray): ByteArray
}
