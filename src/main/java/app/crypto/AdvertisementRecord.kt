package app.crypto

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion

/**
 * What a reader's advertisement tells: its protocol version, transmit power, the signal levels of
 * its opening ranges, whether it can be connected to, how it prefers to be opened, and its
 * network address if it has one.
 */
class AdvertisementRecord(
    val protocolVersion: Byte,
    val txPower: Int,
    val rssiMax: Int,
    val rssiMin: Int,
    val rssiThreshold: Int,
    val isConnectable: Boolean,
    val isNfcTapPreferred: Boolean,
    val isEnhancedTapSupported: Boolean,
    val networkAddress: String?,
    val scanResponseData: ByteArray?,
    val supportedOpeningTypes: Set<OpeningType>
) {
    fun supportsOpeningType(type: OpeningType): Boolean = type in supportedOpeningTypes

    fun getProfileVersion(): CommunicationProfileVersion = CommunicationProfileVersion(protocolVersion.toInt())

    fun getVersion(): CommunicationProfileVersion = getProfileVersion()
}
