package app.crypto

import java.io.ByteArrayOutputStream
import java.util.ArrayDeque

/**
 * Carries APDUs between a reader and the mobile keys in ApduChunker frames. The reader's
 * command frames are put together and sent to the keys; the response goes back in frames. A
 * COMMAND frame ends the transmission: its payload after the instruction byte is the reader's
 * result. The reader has the APDU timeout to send the next command and the fragment timeout to
 * send the next frame of one.
 */
class ChunkedApduChannel(
    private val config: GattSessionConfig,
    private val listener: ChannelListener,
    private val taskQueue: TaskQueue,
    private val keys: ChannelInfo,
    private val sendEot: Boolean
) : GattApduChannel {

    private val chunker = ApduChunker()
    private val incoming = ByteArrayOutputStream()
    private val pending = ArrayDeque<ByteArray>()
    private var device: DeviceInfo? = null
    private var waitedMs = 0L
    /**
     * Reports the wait that expired; once reset has cleared the device, it does nothing.
     */
    private val timeout = Runnable {
        device?.reader?.let { listener.onTimeout(it, waitedMs) }
    }

    /**
     * The session's answer is queued in frames before the APDU timeout is armed; a failed start
     * refuses the device.
     */
    override fun accept(device: DeviceInfo): Boolean {
        this.device = device
        try {
            keys.startSession()?.let { queue(it) }
        } catch (e: BleRuntimeException) {
            return false
        }
        expectNext(config.getApduTimeout().toLong())
        return true
    }

    override fun reset() {
        // The pending timeout is cancelled first so that it cannot fire for a session that is
        // gone.
        taskQueue.removeCallbacks(timeout)
        incoming.reset()
        pending.clear()
        device = null
    }

    override fun beginWrite() {
        // The timer stops while the reader writes; writeData arms it again, except after a COMMAND
        // frame.
        taskQueue.removeCallbacks(timeout)
    }

    override fun writeData(data: ByteArray) {
        listener.onFragmentReceived(data)
        val chunk = chunker.parseChunk(data)
        when (chunk.kind) {
            ApduChunk.Kind.SINGLE -> transmit(chunk.data)
            ApduChunk.Kind.FIRST, ApduChunk.Kind.MIDDLE -> {
                incoming.write(chunk.data, 0, chunk.data.size)
                expectNext(config.getApduFragmentTimeout().toLong())
            }
            ApduChunk.Kind.LAST -> {
                incoming.write(chunk.data, 0, chunk.data.size)
                // Joins every fragment since the last complete APDU; the reset clears the buffer
                // for the next one.
                val apdu = incoming.toByteArray()
                incoming.reset()
                transmit(apdu)
            }
            ApduChunk.Kind.COMMAND -> {
                val data = chunk.data
                if (sendEot) {
                    // The EOT answer goes behind any response frames still pending.
                    pending.add(ApduChunk(ApduChunk.Kind.COMMAND, 1, config.getEotPayload()).toBytes())
                }
                // Drops the instruction byte; an empty COMMAND payload makes copyOfRange throw.
                listener.onEotReceived(data.copyOfRange(1, data.size))
            }
        }
    }

    private fun transmit(apdu: ByteArray) {
        // transmitBytes runs synchronously, so its response is queued before the timeout is armed.
        queue(keys.transmitBytes(apdu))
        expectNext(config.getApduTimeout().toLong())
    }

    private fun queue(response: ByteArray) {
        // Each frame is sized by the frame size that setMtu last set.
        chunker.splitIntoChunks(response).forEach { pending.add(it.toBytes()) }
    }

    private fun expectNext(ms: Long) {
        // The wait is recorded so that the timeout reports the span that ran out.
        waitedMs = ms
        // At most one timeout is ever posted, because the old one is removed first.
        taskQueue.removeCallbacks(timeout)
        taskQueue.postDelayed(timeout, ms)
    }

    override fun hasPendingData(): Boolean = pending.isNotEmpty()

    /**
     * Frames go out in queue order; calling this with nothing pending throws
     * NoSuchElementException.
     */
    override fun takePendingData(): ByteArray = pending.removeFirst().also { listener.onDataSent(it) }

    override fun setMtu(mtu: Int) {
        chunker.setFrameSize(mtu)
    }
}
