package app.crypto

import com.assaabloy.mobilekeys.api.ble.RssiConfiguration
import java.util.UUID

/**
 * A reader as its advertisement describes it: the lock service it offers, its advertisement
 * record and the name it advertises.
 */
class BleDeviceProfile(
    val serviceUuid: UUID?,
    val advertisementRecord: AdvertisementRecord,
    val name: String,
    val rssiOffset: Int
) {
    /**
     * The reader's advertised name, which identifies it to the app.
     */
    val address: String
        get() = name

    /**
     * Null when the record holds no scan response.
     */
    val scanResponseData: ByteArray?
        get() = advertisementRecord.scanResponseData

    /**
     * The signal levels of the opening ranges: proximity at the record's maximum, motion and
     * application-specific at its threshold, seamless at its minimum, each moved by the offset.
     */
    val rssiConfiguration: RssiConfiguration
        get() = RssiConfiguration(
            advertisementRecord.rssiMax + rssiOffset,
            advertisementRecord.rssiThreshold + rssiOffset,
            advertisementRecord.rssiMin + rssiOffset,
            advertisementRecord.rssiThreshold + rssiOffset
        )

    /**
     * The same object as advertisementRecord, under another name.
     */
    val communicationProfile: AdvertisementRecord
        get() = advertisementRecord
}
