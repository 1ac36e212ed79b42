/*
 * Starts and stops the scanning service for the app. Each start first passes true to
 * AndroidComponentUtil.toggleComponent for this service and then sends it a start intent; stopping
 * is left to the base service class.
 */
package com.assaabloy.mobilekeys.api.ble

import android.app.Notification
import android.content.Context
import android.content.Intent
import app.crypto.BaseScanService
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

/**
 * The service that runs the Bluetooth roles while scanning is on.
 */
class BleScanService : BaseScanService() {

    companion object {
        @JvmStatic
        fun startScanning(context: Context) {
            AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, true)
            context.startService(Intent(context, BleScanService::class.java))
        }

        @JvmStatic
        fun startForegroundScanning(context: Context, notification: Notification) {
            AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, true)
            // The notification travels in the intent under the base class's extra key. Android
            // expects a service started this way to move itself to the foreground soon after.
            context.startForegroundService(
                Intent(context, BleScanService::class.java).putExtra(BaseScanService.extraNotification, notification)
            )
        }

        @JvmStatic
        fun stopScanning(context: Context) = BaseScanService.stopScanning(context)
    }
}
