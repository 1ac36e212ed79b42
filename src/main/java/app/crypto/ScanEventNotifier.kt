package app.crypto

/**
 * Told when the scan finds its first reader or its first connectable reader, and when it has
 * none left.
 */
interface ScanEventNotifier {
    /**
     * Every method has an empty default, so an implementer overrides only the ones it needs.
     */
    fun onFirstDeviceFound() {}

    fun onFirstConnectableFound() {}

    fun onConnectablesEmptied() {}

    fun onDevicesEmptied() {}
}
