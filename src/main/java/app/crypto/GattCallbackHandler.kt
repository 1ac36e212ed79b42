/*
 * Each overridden callback is passed straight to the matching session method, on whatever thread
 * the framework calls it, since this class does no thread switching. The status goes on only for
 * connection-state and descriptor-write callbacks.
 */
package app.crypto

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/**
 * Hands the framework's GATT callbacks to the session, which takes them on its task queue.
 */
class GattCallbackHandler(private val session: BleSession) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        session.onConnectionStateChange(gatt, status, newState)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // The new MTU is forwarded whatever the status reports.
        session.onMtuChanged(gatt, mtu)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        session.onServicesDiscovered(gatt)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        session.onDescriptorWrite(gatt, status)
    }

    @Deprecated("Deprecated in the framework")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        session.onCharacteristicChanged(characteristic.value)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Only the fact of completion reaches the session, without the characteristic or the
        // status.
        session.onCharacteristicWrite()
    }
}
