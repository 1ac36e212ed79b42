package app.crypto

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * A GATT session on API 23 and later, where the MTU and the connection priority can be set.
 */
@TargetApi(Build.VERSION_CODES.M)
abstract class BaseGattConnector23(
    context: Context,
    taskQueue: TaskQueue,
    uuidPairs: Map<Int, UuidPair>,
    stateListener: StateListener,
    config: GattSessionConfig,
    result: GattSessionConfig.Result
) : BleSession(context, taskQueue, uuidPairs, stateListener, config, result)
