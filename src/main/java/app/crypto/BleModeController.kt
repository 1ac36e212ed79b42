/*
 * Runs Bluetooth as a central scanner, a peripheral, or both, following the mode read from the
 * scan configuration. initControllers builds the controllers for the roles that mode has and
 * starts them. restart, startAndAwait and stopAll drive those controllers afterwards.
 * onModeChanged and the reader-range events rebuild, start or pause roles at runtime. A controller
 * exists only for a role some earlier mode passed to createControllers, so any call that touches
 * it needs that role built first.
 */
package app.crypto

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import scanning.ScanEvents.ModeListener
import java.util.concurrent.Semaphore

class BleModeController(
    private val context: Context,
    private val scanConfiguration: ScanConfiguration,
    private val sessionRepository: TaskQueue,
    private val mobileKeys: MobileKeys
) : ModeListener, ModeLifecycle {

    /**
     * Stays unset until a mode with the peripheral role passes through createControllers; reading
     * it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var peripheralController: PeripheralController
    private lateinit var centralController: CentralController

    /**
     * Read again from scanConfiguration on each access, so two reads in one method can differ if
     * the configuration changes between them.
     */
    private val bluetoothMode: BluetoothMode
        get() = scanConfiguration.bluetoothMode()

    fun createPeripheralController(
        sessionRepository: TaskQueue,
        mobileKeys: MobileKeys
    ): PeripheralController {
        return PeripheralController(
            sessionRepository,
            PeripheralScheduler(),
            ScanLimiter(false),
            KeysProvider(mobileKeys)
        )
    }

    fun createCentralController(
        sessionRepository: TaskQueue,
        mobileKeys: MobileKeys
    ): CentralController {
        return CentralController(
            sessionRepository,
            this,
            CentralTimer(),
            CentralEventSink(),
            ScanLimiter(false),
            KeysProvider(mobileKeys)
        )
    }

    /**
     * createControllers has to run before startForMode, because starting reads the lateinit fields
     * it fills.
     */
    fun initControllers() {
        createControllers(bluetoothMode)
        startForMode(
            bluetoothMode
        )
    }

    fun createControllers(mode: BluetoothMode) {
        if (mode.central)
            centralController = createCentralController(
                sessionRepository,
                mobileKeys
            )
        if (mode.peripheral)
            peripheralController = createPeripheralController(
                sessionRepository,
                mobileKeys
            )
    }

    fun startForMode(mode: BluetoothMode) {
        if (mode.central)
            centralController.start(
                context,
                scanConfiguration
            )
        // The peripheral is prepared here only for the exact PERIPHERAL mode; in DUAL it waits for
        // onNoReadersInRange to prepare and start it.
        if (mode.peripheral && mode == BluetoothMode.PERIPHERAL)
            peripheralController.prepare(context)
    }

    fun restart() {
        restartWithMode(bluetoothMode, true)
    }

    fun restartWithMode(
        mode: BluetoothMode = bluetoothMode,
        stopScanner: Boolean = true
    ) {
        if (stopScanner)
            scanConfiguration.bЮ042EЮ042E042EЮ(this)
        // Only one role is acted on: any mode with the central role resumes scanning and leaves
        // the peripheral alone, otherwise the peripheral controller is started and must already
        // exist.
        if (mode.central)
            centralController.resumeScan()
        else
            peripheralController.start()
    }

    fun startAndAwait(
        mode: BluetoothMode = bluetoothMode,
        stopScanner: Boolean = true,
        callback: (() -> Unit)? = null
    ) {
        if (stopScanner) scanConfiguration.b042E042EЮ042E042EЮ()
        // One permit per active role; the callback waits until every role has reported back
        val i = listOf(mode.peripheral, mode.central).count { it }
        val semaphore = Semaphore(i)
        if (mode.peripheral) {
            // The permits never run out here, since each role takes one of the i created; the
            // matching release comes from that role's stop callback.
            semaphore.acquire()
            peripheralController.stop {
                semaphore.release()
            }
        }
        if (mode.central) {
            semaphore.acquire()
            centralController.close {
                semaphore.release()
            }
        }
        if (callback != null) {
            MainThreadRunner.execute {
                // Waits until every stopped role has returned its permit; with i = 0 it returns at
                // once. The user callback is then posted to sessionRepository rather than run on
                // this thread.
                semaphore.acquire(i)
                sessionRepository.post(Runnable { callback() })
            }
        }
    }

    override fun onScanIdle() {
    }

    override fun onScanResumed() {
    }

    override fun onNoReadersInRange() {
        // In DUAL mode the peripheral runs only while no reader is in range, and onReadersInRange
        // pauses it again.
        if (bluetoothMode == BluetoothMode.DUAL) {
            peripheralController.prepare(context)
            peripheralController.start()
        }
    }

    override fun onReadersInRange() {
        if (bluetoothMode == BluetoothMode.DUAL) {
            peripheralController.pause()
        }
    }

    override fun stopAll() {
        if (bluetoothMode.central) {
            centralController.close()
        }
        if (bluetoothMode.peripheral) {
            peripheralController.release()
        }
    }

    override fun onModeChanged(
        previous: BluetoothMode,
        current: BluetoothMode
    ) {
        if (previous == current) return
        // Adding the peripheral to a running central builds only the peripheral controller, and
        // starts it from a queued task only if the central is still scanning when that task runs.
        if (current == BluetoothMode.DUAL && previous == BluetoothMode.CENTRAL)
        {
            createControllers(BluetoothMode.PERIPHERAL)
            sessionRepository.post(Runnable {
                if (centralController.isScanning()) {
                    startForMode(BluetoothMode.PERIPHERAL)
                    // Passing false skips the scanConfiguration call in restartWithMode, leaving
                    // the central scan as it is.
                    restartWithMode(BluetoothMode.PERIPHERAL, false)
                }
            })
            return
        } else if (current == BluetoothMode.CENTRAL && previous == BluetoothMode.DUAL)
        {
            // Dropping back to central stops only the peripheral, again skipping the
            // scanConfiguration call, so the central controller keeps running.
            startAndAwait(BluetoothMode.PERIPHERAL, false)
            return
        } else {
            // Any other change stops every role of the previous mode without waiting, then
            // rebuilds and restarts controllers for the mode now in scanConfiguration.
            startAndAwait(previous)
            initControllers()
            restart()
        }
    }
}
