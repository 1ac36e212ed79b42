package app.crypto

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Something that advertises the phone to readers.
 */
interface BleServer {
    fun startAdvertising(): Boolean

    fun stopAdvertising(): Boolean

    fun isBluetoothEnabled(): Boolean
}

/**
 * The app's resources that advertising may show.
 */
interface ResourceProvider

/**
 * Keeps the state of the connectable (service) adverts and of the timed beacon adverts as the
 * platform reports them.
 */
abstract class BleAdvertiserBase(
    protected val taskQueue: TaskQueue,
    protected val context: Context,
    protected val config: AdvertiseConfig,
    protected val resources: ResourceProvider
) : BleServer {

    enum class State {
        STOPPED, STARTED, FAILED, EXPIRED
    }

    protected val bluetoothManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Changed only through the notify and finish methods, by which the subclass reports the
     * platform's callbacks.
     */
    var serviceState = State.STOPPED
        private set
    var timedState = State.STOPPED
        private set

    fun notifyServiceStarted() {
        serviceState = State.STARTED
    }

    fun notifyServiceFailed() {
        serviceState = State.FAILED
    }

    fun notifyTimedStarted() {
        timedState = State.STARTED
    }

    fun notifyTimedFailed() {
        timedState = State.FAILED
    }

    open fun finishServiceStop() {
        serviceState = State.STOPPED
    }

    open fun finishTimedStop() {
        timedState = State.STOPPED
    }

    /**
     * FAILED and EXPIRED both count as not running.
     */
    fun isTimedRunning(): Boolean = timedState == State.STARTED

    /** The timed adverts have run their time. */
    fun expireTimedAdvertising() {
        // Kept apart from STOPPED, so an expiry can be told from a stop.
        timedState = State.EXPIRED
    }
}
