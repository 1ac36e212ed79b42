package app.crypto

import android.bluetooth.BluetoothGattServerCallback

/**
 * The framework's GATT server callback, which the server's own callback extends.
 */
abstract class BaseGattServerCallback : BluetoothGattServerCallback()
