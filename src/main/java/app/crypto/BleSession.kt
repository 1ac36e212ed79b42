/*
 * Runs one client-role GATT session for each connect call and reports its progress to the state
 * listener. Platform callbacks arrive through the callback handler and their work is reposted to
 * the task queue. A delayed timeout bounds each connection attempt; reaching the connected state
 * or calling closeGatt cancels it. Frames pass both ways through the channel, with at most one
 * characteristic write outstanding, as tracked by writing.
 */
package app.crypto

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import java.util.UUID

/**
 * A session with a reader over GATT, the phone being the client: connect, set the connection
 * priority and MTU, find the lock service, subscribe to its characteristic, then pass the
 * reader's notified frames to the channel and write the channel's frames back, one at a time.
 * Everything runs on the task queue.
 */
abstract class BleSession(
    protected val context: Context,
    private val taskQueue: TaskQueue,
    private val uuidPairs: Map<Int, UuidPair>,
    private val stateListener: StateListener,
    protected val config: GattSessionConfig,
    private val deviceQuirk: GattSessionConfig.Result
) {
    /**
     * Connection-state callbacks from any other gatt object are ignored by comparing against this
     * one.
     */
    private var gatt: BluetoothGatt? = null
    private var target: ProximityDevice? = null
    private var channel: GattApduChannel? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    private var active = false
    /**
     * Set by disconnect, so that the next disconnected state is reported to onDisconnected as
     * requested rather than to onDeviceDisconnected as lost.
     */
    private var closing = false
    /**
     * True from the start of a characteristic write until its completion callback arrives.
     */
    private var writing = false
    private val connectionTimeout = Runnable {
        // Acts only if the session is still active when the configured time has passed, and then
        // reports TIMEOUT through lost.
        if (active) {
            lost(SessionState.TIMEOUT)
        }
    }

    abstract fun connectGatt(device: BluetoothDevice, callback: GattCallbackHandler): BluetoothGatt?

    /** @return whether the lock service is known already, so discovery can be skipped */
    open fun isServiceReady(gatt: BluetoothGatt): Boolean = findCharacteristic(gatt) != null

    open fun applyMtu(mtu: Int) {
        channel?.setMtu(mtu)
    }

    open fun setConnectionPriority(gatt: BluetoothGatt, priority: Int) {
        gatt.requestConnectionPriority(priority)
    }

    fun isSessionActive(): Boolean = active

    fun getTarget(): ProximityDevice? = target

    fun connect(device: ProximityDevice, channel: GattApduChannel): Boolean {
        // Without a Bluetooth service or adapter there is no session, and the fields stay as they
        // were.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter ?: return false
        val remote = adapter.getRemoteDevice(device.address())
        target = device
        this.channel = channel
        closing = false
        writing = false
        // The flags are reset for the new attempt. active must be true, because every
        // connection-state callback is dropped while it is false.
        active = true
        gatt = connectGatt(remote, GattCallbackHandler(this))
        if (gatt == null) {
            // A refused connectGatt posts no timeout; target and channel keep the values just set.
            active = false
            return false
        }
        taskQueue.postDelayed(connectionTimeout, config.getConnectionTimeout().toLong())
        return true
    }

    fun disconnect() {
        closing = true
        gatt?.disconnect()
    }

    fun closeGatt() {
        // The pending timeout is cancelled first so it cannot report a session already closed; the
        // channel is then reset for the next session.
        taskQueue.removeCallbacks(connectionTimeout)
        gatt?.close()
        gatt = null
        channel?.reset()
        active = false
    }

    private fun lost(state: SessionState) {
        val device = target
        closeGatt()
        stateListener.onDeviceDisconnected(device, state)
    }

    internal fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = taskQueue.post(Runnable {
        if (!active || gatt != this.gatt) {
            return@Runnable
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            taskQueue.removeCallbacks(connectionTimeout)
            stateListener.onSessionState(SessionState.CONNECTED)
            // The listener can still turn down the reader here. That goes through disconnect, so
            // it ends as a requested disconnection.
            if (!stateListener.onConnected(target!!, status)) {
                disconnect()
                return@Runnable
            }
            setConnectionPriority(gatt, config.getConnectionPriority())
            // An MTU request is made only when the config asks for one and the quirk result is
            // NOT_MATCHED. Its reply comes back through onMtuChanged, which then calls discover,
            // so both branches reach discovery.
            if (config.shouldNegotiateMtu() && deviceQuirk == GattSessionConfig.Result.NOT_MATCHED) {
                gatt.requestMtu(ApduChunker.MAX_FRAME_SIZE)
            } else {
                discover(gatt)
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (closing) {
                val device = target
                closeGatt()
                stateListener.onDisconnected(device, SessionState.DISCONNECTED)
            } else {
                lost(SessionState.DISCONNECTED)
            }
        }
    })

    internal fun onMtuChanged(gatt: BluetoothGatt, mtu: Int) = taskQueue.post(Runnable {
        applyMtu(mtu)
        discover(gatt)
    })

    private fun discover(gatt: BluetoothGatt) {
        // Discovery is skipped when the cached services already hold a matching characteristic.
        if (isServiceReady(gatt)) {
            subscribe(gatt)
        } else {
            gatt.discoverServices()
        }
    }

    internal fun onServicesDiscovered(gatt: BluetoothGatt) = taskQueue.post(Runnable { subscribe(gatt) })

    private fun findCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? =
        uuidPairs.values.firstNotNullOfOrNull { gatt.getService(it.serviceUuid)?.getCharacteristic(it.characteristicUuid) }

    private fun subscribe(gatt: BluetoothGatt) {
        val found = findCharacteristic(gatt)
        if (found == null || !gatt.setCharacteristicNotification(found, true)) {
            disconnect()
            return
        }
        characteristic = found
        // Local notification setup alone is not enough: this descriptor write asks the reader to
        // notify, and its result arrives in onDescriptorWrite.
        val descriptor = found.getDescriptor(CLIENT_CONFIGURATION)
        if (descriptor == null) {
            disconnect()
            return
        }
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt.writeDescriptor(descriptor)
    }

    internal fun onDescriptorWrite(gatt: BluetoothGatt, status: Int) = taskQueue.post(Runnable {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnect()
            return@Runnable
        }
        stateListener.onSessionState(SessionState.SUBSCRIBED)
        val device = target!!
        // Only a ScannedReader supplies a snapshot; other devices pass null.
        if (channel?.accept(DeviceInfo(device.address(), device.name, (device as? ScannedReader)?.createSnapshot())) == false) {
            // not closing: the session is lost, so the listener hears that the opening failed
            gatt.disconnect()
            return@Runnable
        }
        sendPending()
    })

    internal fun onCharacteristicChanged(value: ByteArray) = taskQueue.post(Runnable {
        val current = channel ?: return@Runnable
        stateListener.onSessionState(SessionState.RECEIVE)
        // Each notified value reaches the channel as one write, after which any reply frame the
        // channel has queued is sent.
        current.beginWrite()
        current.writeData(value)
        sendPending()
    })

    internal fun onCharacteristicWrite() = taskQueue.post(Runnable {
        writing = false
        sendPending()
    })

    private fun sendPending() {
        val current = channel ?: return
        val out = characteristic ?: return
        if (writing || !current.hasPendingData()) {
            return
        }
        stateListener.onSessionState(SessionState.TRANSMIT)
        out.value = current.takePendingData()
        // writing takes the result of starting the write. If the platform refuses or gatt is gone,
        // it stays false, so the next sendPending call is not blocked.
        writing = gatt?.writeCharacteristic(out) ?: false
    }

    companion object {
        private val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
