/*
 * Connects to a BLE device on API 23 and later, and takes all other session behaviour from
 * BaseGattConnector23.
 */
package app.crypto

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

@TargetApi(Build.VERSION_CODES.M)
open class GattConnector23(
    context: Context,
    taskQueue: TaskQueue,
    uuidPairs: Map<Int, UuidPair>,
    stateListener: StateListener,
    config: GattSessionConfig,
    result: GattSessionConfig.Result
) : BaseGattConnector23(context, taskQueue, uuidPairs, stateListener, config, result) {

    override fun connectGatt(device: BluetoothDevice, callback: GattCallbackHandler): BluetoothGatt? {
        // Unlike the legacy connector, this uses the four-argument connectGatt overload, so the
        // config's transport flags are passed along with autoConnect.
        return device.connectGatt(
            context,
            config.autoConnect(),
            callback as BluetoothGattCallback,
            config.transportFlags()
        )
    }
}
