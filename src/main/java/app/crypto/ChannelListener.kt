package app.crypto

/**
 * Told how the exchange with a reader goes: its fragments, the end of its transmission, and
 * timeouts.
 */
interface ChannelListener {
    /**
     * bs is the reader's result without the instruction byte.
     */
    fun onEotReceived(bs: ByteArray)

    fun onFragmentReceived(bs: ByteArray)

    fun onDataSent(bs: ByteArray)

    /**
     * l is the wait in milliseconds that ran out.
     */
    fun onTimeout(handle: ReaderHandle, l: Long)
}
