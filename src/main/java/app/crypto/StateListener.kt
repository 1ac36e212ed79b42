package app.crypto

import com.assaabloy.mobilekeys.api.ble.SessionState

/**
 * Told how a GATT session with a reader goes.
 */
interface StateListener {
    /**
     * @return whether to go on with the session
     */
    fun onConnected(device: ProximityDevice, connectionId: Int): Boolean

    fun onSessionState(state: SessionState)

    /** The reader went away while the session ran. */
    fun onDeviceDisconnected(device: ProximityDevice?, state: SessionState)

    /** The session ended and the reader was disconnected. */
    fun onDisconnected(device: ProximityDevice?, state: SessionState)
}
