/*
 * Declares what the app can do with openings: read the scan and NFC settings and whether scanning
 * runs, start scanning with or without a notification, stop it, switch card emulation and network
 * openings over NFC on or off, count and list readers, and open one by reader or by network URL.
 */
package com.assaabloy.mobilekeys.api

import android.app.Notification
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters

/**
 * How the app controls openings: scanning for readers, card emulation and network readers.
 */
interface ReaderConnectionController {
    val scanConfiguration: ScanConfiguration
    val nfcParameters: NfcParameters
    val isScanning: Boolean

    fun startScanning()
    fun startForegroundScanning(notification: Notification?)
    fun stopScanning()
    fun enableHce()
    fun disableHce()
    fun enableNetworkOpeningsViaNfc()
    fun disableNetworkOpeningsViaNfc()
    fun getNetworkParameters(): NetworkParameters
    fun countReaders(): Int
    fun listReaders(): List<Reader>
    fun openReader(reader: Reader, type: OpeningType)
    fun openNetworkReader(url: String)
}
