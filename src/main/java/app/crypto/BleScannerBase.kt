package app.crypto

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * A scanner that keeps the platform scan as it is wanted: started while wanted and available,
 * in the mode its subclass chooses, and stopped otherwise. Changes run on the task queue, after
 * the work that asked for them. Results go to the host.
 */
abstract class BleScannerBase(
    protected val context: Context,
    val taskQueue: TaskQueue,
    protected val config: ScanSettingsSource,
    private val binding: ScanEventListener
) : ScanHandler {

    private var wanted = false
    private var scanning = false

    fun getBluetoothAdapter(): BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    fun isAvailable(): Boolean =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.isEnabled == true

    override fun isScanning(): Boolean = scanning

    /**
     * Starts, restarts in another mode, or stops the platform scan as wanted.
     */
    fun updateScanning() {
        // Bluetooth turned off while the scan is wanted stops it too; a later update starts it
        // again once Bluetooth is back.
        if (wanted && isAvailable()) {
            val wasScanning = scanning
            // A failed restart while already scanning still counts as scanning, so onScanStarted
            // is sent once per run.
            if (startScan() || wasScanning) {
                scanning = true
                if (!wasScanning) {
                    binding.onScanStarted()
                }
            }
        } else if (scanning) {
            stopScan()
            scanning = false
            binding.onScanStopped()
        }
    }

    fun deliverResult(result: LeScanResult) {
        binding.onScanResult(result)
    }

    abstract fun canStart(): Boolean
    abstract fun cancelScan()
    abstract fun dismissScan()
    abstract fun onIdle()
    abstract fun onReset()
    abstract fun startScan(): Boolean
    abstract fun stopScan(): Boolean
    abstract fun activate()
    abstract fun deactivate()

    override fun begin() {
        // wanted changes only on the task queue, after work posted before it.
        taskQueue.post(Runnable {
            wanted = true
            updateScanning()
        })
    }

    override fun resume() = begin()

    override fun pause() {
        taskQueue.post(Runnable {
            wanted = false
            // pause lets the subclass go idle before the scan stops; stop does not.
            onIdle()
            updateScanning()
        })
    }

    override fun stop() {
        taskQueue.post(Runnable {
            wanted = false
            updateScanning()
        })
    }

    override fun release() {
        stop()
        // onReset runs at once, while the stop is only posted, so it comes before the scan
        // actually stops.
        onReset()
    }

    override fun restartScan() {
        // Both are posted in order, so the scan stops, then starts, and each change is reported.
        stop()
        begin()
    }

    override fun onReadersInRange() = activate()

    override fun onNoReadersInRange() = deactivate()
}
