package app.crypto

/**
 * How a reader session runs over GATT: connection options and the timeouts of its steps.
 */
interface GattSessionConfig {

    /**
     * Whether this device needs its known GATT quirk handled.
     */
    enum class Result {
        /**
         * Passed to each session when it is made, so the choice is fixed for that session.
         */
        MATCHED, NOT_MATCHED
    }

    fun autoConnect(): Boolean

    /** The GATT transport (2: LE). */
    fun transportFlags(): Int

    /** The PHY options (1: 1M). */
    fun physicalFlags(): Int

    fun getConnectionTimeout(): Int

    fun getDisconnectionTimeout(): Int

    fun getApduTimeout(): Int

    fun getApduFragmentTimeout(): Int

    fun shouldNegotiateMtu(): Boolean

    fun getConnectionPriority(): Int

    /** What the phone sends the reader to end the transmission. */
    fun getEotPayload(): ByteArray
}
