package app.crypto

/**
 * How a scanned reader is to be opened: over the network only (READER), over the network with
 * Bluetooth as fallback (NETWORK), over Bluetooth (BUSY), or not at all (NONE).
 */
enum class OpeningRoute {
    /**
     * READER never falls back to Bluetooth; NETWORK does.
     */
    READER, NETWORK, BUSY, NONE
}
