package app.crypto

import com.assaabloy.mobilekeys.api.ble.SessionState

/**
 * Told how the phone's GATT server and its reader sessions go; gives each connected reader its
 * channel.
 */
interface SessionListener {
    fun onGattServerStarted()

    fun onGattServerStopped()

    /** @return the channel for the reader, or null to refuse it */
    fun findChannel(deviceInfo: DeviceInfo): GattApduChannel?

    fun onSessionDisconnected(deviceInfo: DeviceInfo, state: SessionState)

    fun onStateChanged(state: SessionState)
}
