package app.crypto

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * The phone's GATT server, which readers connect to in the peripheral role.
 */
abstract class BleServerBase(
    protected val taskQueue: TaskQueue,
    protected val context: Context,
    protected val sessionListener: SessionListener,
    protected val advertiseConfig: AdvertiseConfig
) {
    /**
     * The cast fails if the platform has no Bluetooth service.
     */
    protected val bluetoothManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    abstract fun startGattServer(): Boolean

    abstract fun stopGattServer(): Boolean

    /** Drops the reader's connection, and stops the server too when asked. */
    abstract fun disconnect(stopServer: Boolean)

    abstract fun sendNotification(address: String, data: ByteArray): Boolean

    /**
     * Same as stopGattServer.
     */
    fun stopBleServer(): Boolean = stopGattServer()
}
