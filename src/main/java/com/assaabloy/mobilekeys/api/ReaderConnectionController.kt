package com.assaabloy.mobilekeys.api

import android.app.Notification
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

/**
 * How the app controls openings: scanning for readers, card emulation and network readers.
 */
interface ReaderConnectionController {
    val scanConfiguration: ScanConfiguration
    val isScanning: Boolean

    fun startScanning()
    fun startForegroundScanning(notification: Notification?)
    fun stopScanning()
    fun countReaders(): Int
    fun listReaders(): List<Reader>
    fun openReader(reader: Reader, type: OpeningType)
}
