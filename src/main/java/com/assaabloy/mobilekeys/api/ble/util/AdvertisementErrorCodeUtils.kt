/*
 * Names Android's Bluetooth advertising failure codes 1 to 5 after their AdvertiseCallback
 * constants; any other code gives the prefix plus the number, so 7 becomes ADVERTISE_FAILED_7.
 */
package com.assaabloy.mobilekeys.api.ble.util

object AdvertisementErrorCodeUtils {
    /** @return the name of an advertising failure code */
    @JvmStatic
    fun asString(errorCode: Int): String = when (errorCode) {
        1 -> "ADVERTISE_FAILED_DATA_TOO_LARGE"
        2 -> "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS"
        3 -> "ADVERTISE_FAILED_ALREADY_STARTED"
        4 -> "ADVERTISE_FAILED_INTERNAL_ERROR"
        5 -> "ADVERTISE_FAILED_FEATURE_UNSUPPORTED"
        else -> "ADVERTISE_FAILED_$errorCode"
    }
}
