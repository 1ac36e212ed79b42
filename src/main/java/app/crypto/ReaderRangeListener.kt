package app.crypto

/**
 * Told when readers come into or out of range, and when scanning idles or resumes.
 */
interface ReaderRangeListener {
    fun onReadersInRange()

    fun onNoReadersInRange()

    fun onScanIdle()

    fun onScanResumed()
}
