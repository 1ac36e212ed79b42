package app.crypto

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * How readers are scanned for and tracked.
 */
interface ScanSettingsSource {
    /** A builder for the scan filters, or null for a plain one. */
    fun scanFilterBuilder(): ScanFilter.Builder?

    /** The scan settings, or null to build them from the scan mode. */
    fun scanSettings(): ScanSettings?

    fun scanMode(): ScanMode

    /** How often expired readers are removed, in milliseconds. */
    fun scanCleanupInterval(): Long

    /** How long a reader stays listed after its last scan, in milliseconds. */
    fun scanTimeout(): Long

    /**
     * Its offset() is what RssiTracker.addSample adds to each filtered signal value.
     */
    fun rssiSensitivity(): RssiSensitivity

    /** The vendor data of readers whose advertisement has none. */
    fun defaultAdvertisementVendorData(): ByteArray

    /** The lock services scanned for, by lock service code. */
    fun lockServiceCodeUuids(): Map<Int, UuidPair>
}
