package app.crypto

import com.assaabloy.mobilekeys.api.ble.Device

/**
 * A null device gives an empty string rather than null.
 */
object DeviceFormatter {
    /**
     * @return the device's address, which names it in session results
     */
    @JvmStatic
    fun describe(device: Device?): String = device?.address() ?: ""
}
