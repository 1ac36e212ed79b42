/*
 * Picks the BleServer implementation for the running Android version: API 21 and above get a
 * BleAdvertiser built from the given arguments, while older versions never return. There,
 * reflection finds the VERSION_CODES field whose value equals the SDK level and throws
 * IllegalStateException with its name appended; without a match, NoSuchElementException is thrown.
 */
package app.crypto

import android.content.Context
import android.os.Build
import java.util.NoSuchElementException

/**
 * 创建适当版本的[BleServer]工厂
 *
 */
class GattServerFactory {
    companion object {
        @JvmStatic
        fun createServer(
            context: Context,
            callbackHandler: TaskQueue,
            advertiseConfig: AdvertiseConfig,
            resourceProvider: ResourceProvider
        ): BleServer {
            if (Build.VERSION.SDK_INT >= 21) {
                return BleAdvertiser(context, callbackHandler, advertiseConfig, resourceProvider)
            } else {
                val sdkVersion = Build.VERSION.SDK_INT
                Build.VERSION_CODES::class.java.fields
                    .firstOrNull { it.getInt(null) == sdkVersion }
                    ?.let {
                        val versionCodesName = it.name
                        throw IllegalStateException(StringDecoder.decode("", '\u00a8', ' ', '\u0001') + versionCodesName)
                    }
                throw NoSuchElementException(StringDecoder.decodeSimple("", '6', '\u0003'))
            }
        }
    }
}
