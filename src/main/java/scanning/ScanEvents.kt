package scanning

import com.assaabloy.mobilekeys.api.ble.BluetoothMode

/**
 * Events of the scan configuration.
 */
class ScanEvents private constructor() {

    /**
     * Told when the configured Bluetooth mode changes.
     */
    interface ModeListener {
        /**
         * The listener receives both the previous and the current mode.
         */
        fun onModeChanged(previous: BluetoothMode, current: BluetoothMode)
    }
}
