package app.crypto

/**
 * The roles' controller as the central role sees it: told of readers in range and of the scan
 * idling, and able to stop every role.
 */
interface ModeLifecycle : ReaderRangeListener {
    /**
     * Stops every role, not only the central one.
     */
    fun stopAll()
}
