package app.crypto

import android.content.Context

/**
 * Runs the scan for readers for the central role.
 */
interface ScanHandler {
    fun begin()
    fun resume()
    fun pause()
    fun stop()
    fun release()
    fun restartScan()
    /**
     * The two range calls below change only how often scanning runs, not whether it does.
     */
    fun isScanning(): Boolean

    /** Readers are near: scan more often. */
    fun onReadersInRange()

    /** No reader is near: scan less often. */
    fun onNoReadersInRange()
}

/**
 * Makes the scanner of the central role.
 */
interface ScanStateHolder {
    fun createScanHandler(context: Context, taskQueue: TaskQueue, controller: CentralController, source: ScanSettingsSource): ScanHandler
}

class CentralTimer : ScanStateHolder {
    /**
     * Every handler made here is a PlatformBleScanner; note that it takes source before
     * controller.
     */
    override fun createScanHandler(context: Context, taskQueue: TaskQueue, controller: CentralController, source: ScanSettingsSource): ScanHandler =
        PlatformBleScanner(context, taskQueue, source, controller)
}
