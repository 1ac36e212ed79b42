package app.crypto

/**
 * Told when scanning is aborted or fails.
 */
interface ScanControlListener {
    fun onScanAborted()

    fun onScanError(i: Int)
}

/**
 * The host of a scanner: told of each scan result and of the scan starting and stopping.
 */
interface ScanEventListener : ScanControlListener {
    /**
     * Adds the results and start/stop calls to the abort and error calls it inherits.
     */
    fun onScanResult(device: LeScanResult)

    fun onScanStarted()

    fun onScanStopped()
}
