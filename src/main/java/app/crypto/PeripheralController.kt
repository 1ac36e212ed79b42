package app.crypto

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState

/**
 * Schedules the peripheral role's work on its queue.
 */
class PeripheralScheduler

/**
 * The peripheral role: advertises the phone and serves the readers that connect to its GATT
 * server, each through a chunked APDU channel to the mobile keys. A reader's end of
 * transmission or a timeout drops its connection.
 */
class PeripheralController(
    private val taskQueue: TaskQueue,
    private val scheduler: PeripheralScheduler,
    private val registry: ScanLimiter,
    private val keys: KeysProvider
) : SessionListener, ChannelListener {

    private val config = BleConnectionConfig(listOf(0))
    lateinit var advertiser: BleAdvertiserBase
    private lateinit var server: BleGattServer
    var state: SessionState = SessionState.CLOSED
        private set

    fun prepare(context: Context) {
        // The factory's result must be a BleAdvertiserBase, or the cast throws here.
        advertiser = GattServerFactory.createServer(context, taskQueue, config, object : ResourceProvider {}) as BleAdvertiserBase
        server = BleGattServer(taskQueue, context, this, config)
    }

    fun start() {
        // Advertises only once the GATT server has started, so readers never find a phone with no
        // server behind it.
        if (server.startGattServer()) {
            advertiser.startAdvertising()
        }
    }

    /**
     * Stops only advertising; the server and any connected reader stay up.
     */
    fun pause() {
        advertiser.stopAdvertising()
    }

    fun stop(callback: () -> Unit) {
        advertiser.stopAdvertising()
        // A full stop passes true, while a reader's end or timeout passes false; the callback runs
        // after both steps.
        server.disconnect(true)
        callback()
    }

    /**
     * A stop with nothing to call back.
     */
    fun release() = stop {}

    override fun onGattServerStarted() = Unit

    override fun onGattServerStopped() = Unit

    /**
     * Every connecting device gets a fresh channel; deviceInfo is not read.
     */
    override fun findChannel(deviceInfo: DeviceInfo): GattApduChannel = registry.createChannel(config, this, taskQueue, keys)

    override fun onSessionDisconnected(deviceInfo: DeviceInfo, state: SessionState) {
        // Any disconnect closes the keys' session, whatever the state.
        keys.closeSession()
    }

    override fun onStateChanged(state: SessionState) {
        this.state = state
    }

    override fun onEotReceived(bs: ByteArray) = server.disconnect(false)

    override fun onFragmentReceived(bs: ByteArray) = Unit

    override fun onDataSent(bs: ByteArray) = Unit

    override fun onTimeout(handle: ReaderHandle, l: Long) = server.disconnect(false)
}
