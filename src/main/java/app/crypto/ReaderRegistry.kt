package app.crypto

/**
 * Makes the APDU channel of each reader connection.
 */
interface ReaderRegistry {
    /**
     * Each call makes a new channel; the listener, queue and keys are handed on as given.
     */
    fun createChannel(config: GattSessionConfig, listener: ChannelListener, taskQueue: TaskQueue, keys: KeysProvider): GattApduChannel
}

/**
 * Makes chunked APDU channels.
 * @param sendEot whether the phone answers the reader's end of transmission with its own EOT payload
 */
class ScanLimiter(private val sendEot: Boolean) : ReaderRegistry {
    /**
     * Every channel made here shares the one sendEot setting.
     */
    override fun createChannel(config: GattSessionConfig, listener: ChannelListener, taskQueue: TaskQueue, keys: KeysProvider): GattApduChannel =
        ChunkedApduChannel(config, listener, taskQueue, keys, sendEot)
}
