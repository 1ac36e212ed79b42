/*
 * Connects to a BLE device on older Android versions, where MTU changes and connection priority
 * are not applied and isServiceReady reports false for every gatt. Right after connecting, it
 * calls one extra parameterless method on the returned BluetoothGatt by reflection.
 */
package app.crypto

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(Build.VERSION_CODES.KITKAT)
open class LegacyGattConnector(
    context: Context,
    taskQueue: TaskQueue,
    uuidPairs: Map<Int, UuidPair>,
    stateListener: StateListener,
    config: GattSessionConfig,
    result: GattSessionConfig.Result
) : BleSession(context, taskQueue, uuidPairs, stateListener, config, result) {

    private val logger: Logger = LoggerFactory.getLogger(LegacyGattConnector::class.java)

    /**
     * Returns false whatever gatt is passed.
     */
    override fun isServiceReady(gatt: BluetoothGatt): Boolean = false

    override fun connectGatt(device: BluetoothDevice, callback: GattCallbackHandler): BluetoothGatt? {
        // Uses the three-argument connectGatt, so no transport flag is passed here.
        val gatt = device.connectGatt(context, config.autoConnect(), callback as BluetoothGattCallback)
        invokeGattMethod(gatt)
        return gatt
    }

    override fun applyMtu(mtu: Int) {
        StringBuilder(HiddenStrings.decode("", '\u001f', 'b', '\u0001')).append(mtu).append(')')
    }

    override fun setConnectionPriority(gatt: BluetoothGatt, priority: Int) {
        // Not supported in legacy mode
    }

    /** Calls a parameterless BluetoothGatt method by reflection; any failure is ignored */
    private fun invokeGattMethod(gatt: BluetoothGatt) {
        try {
            // The method is looked up by name at runtime. A NoSuchMethodException or an invocation
            // error falls into the catch below and does not stop the connection from being
            // returned.
            gatt.javaClass.getMethod(HiddenStrings.decode("", '=', '\u0004')).invoke(gatt)
        } catch (e: Exception) {
            // ignored
        }
    }
}
