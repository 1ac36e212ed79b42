package app.crypto

/**
 * Told when a reader appears in the scan, is seen again, or expires.
 */
interface ConnectionPolicy {
    fun onReaderAppeared(device: ProximityDevice)

    fun onReaderUpdated(device: ProximityDevice)

    fun onReaderDisappeared(device: ProximityDevice)
}
