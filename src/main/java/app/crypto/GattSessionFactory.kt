/*
 * A factory contract for reader GATT sessions, and one implementation that picks the connector
 * class by the running API level. Every argument goes unchanged to the chosen connector.
 */
package app.crypto

import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * Makes the GATT session with readers.
 */
interface GattSessionFactory {
    fun createSession(
        context: Context,
        taskQueue: TaskQueue,
        uuidPairs: Map<Int, UuidPair>,
        stateListener: StateListener,
        config: GattSessionConfig,
        result: GattSessionConfig.Result
    ): BleSession
}

/**
 * Makes the session for the platform: with MTU and priority on API 23 and later.
 */
class CentralEventSink : GattSessionFactory {
    override fun createSession(
        context: Context,
        taskQueue: TaskQueue,
        uuidPairs: Map<Int, UuidPair>,
        stateListener: StateListener,
        config: GattSessionConfig,
        result: GattSessionConfig.Result
    ): BleSession =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // For example, SDK 30 takes this branch because it is at least 23 (M).
            GattConnector23(context, taskQueue, uuidPairs, stateListener, config, result)
        } else {
            // For example, SDK 21 is below 23 and gets the legacy connector.
            LegacyGattConnector(context, taskQueue, uuidPairs, stateListener, config, result)
        }
}
