/*
 * Runs Bluetooth reader scanning and door-opening sessions on a shared task queue. start assembles
 * a SessionComponents bundle that almost every other method reads. Each scan result feeds the
 * reader list, and then the opening trigger mediator picks a route. A route leads either to a
 * network open or to a Bluetooth connect guarded by a shared token gate, with scanning paused
 * while a session runs. Session callbacks record into a per-attempt BleSessionReport and post
 * results to the EventBus. Every path that ends a session goes through onSessionClosed, which
 * releases the gate and then either resumes scanning or finishes a deferred close.
 */
package app.crypto

import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.SystemClock
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.R
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ReaderVisibilityEvent
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanStateEvent
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

class CentralController(
    private val appComponents: TaskQueue,
    private val connectionHooks: ReaderRangeListener,
    private val scanStateHolder: ScanStateHolder,
    private val sessionFactory: GattSessionFactory,
    private val readerRegistry: ReaderRegistry,
    private val sessionLookup: KeysProvider
) : BleScanner, ReaderConnectionListener, ScanControlListener, ReaderRangeListener, ScanEventListener, StateListener,
    ChannelListener, ConnectionPolicy, ScanEventNotifier {

    private val logger: Logger = LoggerFactory.getLogger(CentralController::class.java)
    /**
     * Assigned only inside the runnable that start posts, so any member that reads it before that
     * runnable has run throws UninitializedPropertyAccessException.
     */
    lateinit var session: SessionComponents
    /**
     * Set from elapsedRealtime each time scanning resumes, and passed to the tracker as the
     * reference time when a session's report is tracked.
     */
    private var lastSessionTime: Long = 0L
    /**
     * Assigned only after a successful connect and never cleared here, so later session callbacks
     * read the most recent action, or null if none has connected yet.
     */
    private var currentOpeningAction: OpeningTriggerAction? = null
    /**
     * Set when close is requested while this controller holds the token gate; onSessionClosed then
     * calls close() again instead of resuming scanning.
     */
    private var reconnecting = false
    /**
     * Holds the callback of a deferred close; a second deferred close before the session ends
     * overwrites it.
     */
    private var pendingCallback: (() -> Unit)? = null
    /**
     * Recreated for each connect attempt in handleOpeningAction; the session callbacks that use it
     * throw if they run before any attempt.
     */
    private lateinit var sessionReport: BleSessionReport

    fun isScanning(): Boolean {
        return session.scanHandler.isScanning()
    }

    /**
     * Returns false when no readers are known.
     */
    fun hasEnhancedTapReaders(): Boolean {
        return session.readerConnection.getDevices().any { it.isEnhancedTapSupported() }
    }

    /**
     * Returns at once; the session is built later on the task queue, so callers must not use
     * session-dependent members until that work has run.
     */
    fun start(context: Context, configuration: ScanConfiguration) {
        appComponents.post(Runnable {
            val deviceMatcher = DeviceMatcher()
            val bleSession = sessionFactory.createSession(
                context,
                appComponents,
                configuration.lockServiceCodeUuids(),
                this,
                configuration.getReaderConnectionParams() as GattSessionConfig,
                deviceMatcher.evaluate()
            )
            configuration.getRootOpeningTrigger().create(this)
            var readerScanningParams = configuration.getReaderScanningParams()
            var filteredFactory = newFilteredSessionFactory(
                configuration,
                appComponents,
                readerScanningParams.getSignalFilterCreator()
            )
            var rootOpeningTrigger = configuration.getRootOpeningTrigger()
            // readerConnectionManagerCore casts mobileKeys to ConnectionCoreProvider, so this
            // throws ClassCastException if the instance does not implement it.
            val tracker = SessionTracker(readerConnectionManagerCore)
            // configuration must also implement ScanSettingsSource, or the cast throws;
            // newFilteredSessionFactory makes the same cast.
            var scanHandler = scanStateHolder.createScanHandler(
                context,
                appComponents,
                this,
                (configuration as ScanSettingsSource)
            )
            scanHandler.begin()
            // sessionClosed starts false here, and only close sets it.
            session = SessionComponents(
                deviceMatcher,
                context,
                filteredFactory,
                rootOpeningTrigger,
                tracker,
                configuration,
                scanHandler,
                bleSession
            )
            IntentFilter(StringDecoder.decodeString("", 252.toChar(), 1.toChar()))
                .addAction(StringDecoder.decodeString("", 149.toChar(), 3.toChar()))
        })
    }

    fun resumeScan() {
        appComponents.post(Runnable {
            // The timestamp is taken before resuming, so a session started from this scan is
            // tracked relative to it.
            lastSessionTime = SystemClock.elapsedRealtime()
            session.scanHandler.resume()
        })
    }

    fun close(callback: (() -> Unit)? = null) {
        appComponents.post(Runnable {
            // While a session holds the gate, teardown is deferred: the flag and callback are
            // stored, and onSessionClosed re-enters close() once the session ends.
            if (tokenGate().isOwner(this)) {
                reconnecting = true
                pendingCallback = callback
                return@Runnable
            }
            // Teardown order: stop scanning, mark closed so late scan results are dropped, destroy
            // the mediator, release the scan handler, close GATT, clear readers.
            session.scanHandler.stop()
            session.sessionClosed = true
            session.openingTriggerMediator.destroy()
            session.scanHandler.release()
            session.sessionProtocol.closeGatt()
            session.readerConnection.clear()
            // The stored callback is captured before the fields are reset, so it runs once; when
            // reached from onSessionClosed, callback itself is null.
            val pending = pendingCallback
            reconnecting = false
            pendingCallback = null
            pending?.invoke()
            callback?.invoke()
        })
    }

    override fun onScanResult(device: LeScanResult) {
        if (session.sessionClosed) {
            return
        }
        // Activity is sampled before the result is recorded, so readers keep updating during a
        // session but no opening decision is made then.
        val connected = session.sessionProtocol.isSessionActive()
        val reader = session.readerConnection.onScanResult(device)
        if (connected) {
            return
        }
        val openingConfig = session.openingTriggerMediator.onScanReceivedInternal(session.context, reader)
        val route = openingConfig.openingRoute
        val action = openingConfig.triggerAction
        // READER and NETWORK both try a network open first, but only NETWORK passes force=true, so
        // only it falls back to a Bluetooth open when the network open fails.
        if (isIn(route, OpeningRoute.READER, OpeningRoute.NETWORK)) {
            val type = action.openingType()
            openNetwork(reader, type, route == OpeningRoute.NETWORK)
            return
        }
        // For BUSY, an unconnected reader is opened directly, while the reader already in session
        // is reported back as BUSY; any other route does nothing.
        if (route == OpeningRoute.BUSY) {
            if (!isReaderConnected(reader)) {
                handleOpeningAction(action)
            } else {
                session.openingTriggerMediator.sessionFinished(action.getReaderAddress(), OpeningStatus.BUSY, action.openingType())
            }
        }
    }

    override fun onScanStarted() {
        session.readerConnection.startScan()
        session.openingTriggerMediator.start()
        EventBus.getInstance(session.context).post(ScanStateEvent.scanningStarted())
    }

    override fun onScanStopped() {
        session.readerConnection.restartScan()
        session.openingTriggerMediator.stop()
        EventBus.getInstance(session.context).post(ScanStateEvent.scanningStopped())
    }

    override fun listReaders(): List<Reader> {
        return session.readerConnection.getDevices()
    }

    /**
     * shouldOpen is checked here on the caller's thread and checked again inside
     * handleOpeningAction on the queue.
     */
    override fun open(reader: Reader, type: OpeningType) {
        if (shouldOpen(reader)) {
            appComponents.post(Runnable {
                val action = OpeningTriggerAction.openReader(reader, type)
                handleOpeningAction(action)
            })
        }
    }

    override fun openNetwork(reader: Reader, type: OpeningType, force: Boolean) {
        appComponents.post(Runnable {
            // Example: force=true with a reader that lacks network support gives openNetworkReader
            // false, so open() posts a Bluetooth attempt.
            if (!openNetworkReader(reader) && force) {
                this.open(reader, type)
            }
        })
    }

    /**
     * Returns true only when the reader supports network opening, the network is available, and
     * the synchronous open succeeds; every other case gives false.
     */
    private fun openNetworkReader(reader: Reader): Boolean {
        if (reader.isNetworkSupported()) {
            if (NetworkTriggerHelper.isNetworkAvailable(session.context)) {
                val controller = MobileKeysApi.getInstance().getReaderConnectionController()
                // Assumes the controller is a ReaderScanController; otherwise the cast throws.
                val networkReaderController = (controller as ReaderScanController).networkReaderController
                // The URI is the scheme string resource, then a fixed separator, then the reader's
                // network address.
                return networkReaderController.openNetworkReaderSynchronous(
                    Uri.parse(
                        session.context.getString(R.string.networkreaderscheme) +
                            StringDecoder.decodeTwoPass("", '-', 242.toChar(), 3.toChar()) +
                            reader.networkAddress()
                    )
                )
            }
        }
        return false
    }

    private fun shouldOpen(reader: Reader): Boolean {
        if (!isReaderConnected(reader)) {
            return true
        }
        return false
    }

    /**
     * True only when the session target is a Reader equal to this one and the session is active; a
     * different target or an idle session gives false.
     */
    private fun isReaderConnected(reader: Reader): Boolean {
        val connected = session.sessionProtocol.getTarget()
        if (connected !is Reader || connected != reader) {
            return false
        }
        return session.sessionProtocol.isSessionActive()
    }

    private fun handleOpeningAction(action: OpeningTriggerAction) {
        StringBuilder(StringDecoder.decodeString("", 255.toChar(), 3.toChar()))
            .append(action.action())
            .append(StringDecoder.decodeString("", 213.toChar(), 4.toChar()))
            .append(action.openingType())
        // Only one opening may hold the gate; when it is held, a BUSY failure is posted and
        // nothing else is done.
        if (!tokenGate().tryAcquire(this)) {
            onReaderConnectionFailed(action.reader(), action.openingType(), OpeningStatus.BUSY)
            return
        }
        val reader = action.reader()
        // If this reader is already in an active session, the gate is simply released below.
        if (shouldOpen(action.reader())) {
            // Scanning pauses before the connect attempt, and a fresh report is made for it.
            session.scanHandler.pause()
            sessionReport = BleSessionReport(action)
            val channel = readerRegistry.createChannel(
                getScanConfiguration().getReaderConnectionParams() as GattSessionConfig,
                this,
                appComponents,
                sessionLookup
            )
            // On success the gate stays held until onSessionClosed releases it, and
            // currentOpeningAction is set for the callbacks that follow.
            if (session.sessionProtocol.connect(reader as ProximityDevice, channel)) {
                currentOpeningAction = action
                session.sessionScanner.startTrack()
                onReaderConnectionOpened(reader, action.openingType())
                return
            }
            // Failed connect: scanning is resumed and then the gate is released on the next line.
            resumeScan()
        }
        tokenGate().release(this)
    }

    override fun getReaderConnectionListener(): CentralController {
        return this
    }

    override fun getScanConfiguration(): ScanConfiguration {
        return session.scanConfiguration
    }

    override fun onConnected(device: ProximityDevice, connectionId: Int): Boolean {
        // Always returns true after recording the connection id.
        sessionReport.onConnect(connectionId)
        return true
    }

    /**
     * CLOSED only closes the report; every other state is logged under its capitalised name.
     */
    override fun onSessionState(state: SessionState) {
        if (state == SessionState.CLOSED) {
            sessionReport.onClose()
            return
        }
        // Only the tail after the first letter goes through replace (case-sensitive); e.g.
        // CONNECTING gives "C" + "onnecting" = "Connecting" when the pattern is absent.
        sessionReport.logEvent(
            String.format(
                StringDecoder.decodeString("", 209.toChar(), 1.toChar()),
                state.name.substring(0, 1).uppercase(Locale.getDefault())
                    + state.name.lowercase(Locale.getDefault())
                        .substring(1)
                        .replace(
                            StringDecoder.decodeString("", 177.toChar(), 3.toChar()),
                            StringDecoder.decodeString("", 14.toChar(), 2.toChar()),
                            false
                        )
            )
        )
    }

    /**
     * Treated as a communication failure: a failure event is posted, the report is closed with
     * that status, tracked, and the mediator is told, keyed by the device description.
     */
    override fun onDeviceDisconnected(device: ProximityDevice?, state: SessionState) {
        val describe = DeviceFormatter.describe(device as Device?)
        StringBuilder(StringDecoder.decodeString("", 30.toChar(), 5.toChar()))
            .append(describe)
            .append(StringDecoder.decodeTwoPass("", 145.toChar(), 53.toChar(), 1.toChar()))
            .append(state.name)
        // The non-null cast means a null device throws here.
        onReaderConnectionFailed(
            device as Reader,
            currentOpeningAction?.openingType(),
            OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED
        )
        sessionReport.onDisconnect(state)
        sessionReport.onClose(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
        val tracker = session.sessionScanner
        tracker.track(sessionReport, lastSessionTime)
        session.openingTriggerMediator.sessionFinished(
            describe,
            OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED,
            currentOpeningAction?.openingType()
        )
        onSessionClosed()
    }

    /**
     * Unlike onDeviceDisconnected, this posts no event and does no tracking or mediator update; it
     * only records the disconnect and ends the session.
     */
    override fun onDisconnected(device: ProximityDevice?, state: SessionState) {
        val describe = DeviceFormatter.describe(device as Device?)
        StringBuilder(StringDecoder.decodeString("", 191.toChar(), 1.toChar()))
            .append(describe)
            .append(StringDecoder.decodeTwoPass("", '9', 69.toChar(), 3.toChar()))
            .append(state.name)
        sessionReport.onDisconnect(state)
        onSessionClosed()
    }

    /**
     * The EOT payload decides the outcome: after disconnecting and tracking, SUCCESS posts a
     * closed event with the payload, and any other status posts a failure; the gate is not
     * released here.
     */
    override fun onEotReceived(bs: ByteArray) {
        val response = ReaderResponse(bs)
        sessionReport.onEotReceived(response)
        session.sessionProtocol.disconnect()
        session.sessionScanner.track(sessionReport, lastSessionTime)
        // The mediator gets the status derived by the report, which may differ from the response
        // status checked below.
        session.openingTriggerMediator.sessionFinished(
            currentOpeningAction?.getReaderAddress(),
            sessionReport.getOpeningStatus(),
            currentOpeningAction?.openingType()
        )
        if (response.status == OpeningStatus.SUCCESS) {
            onReaderConnectionClosed(
                currentOpeningAction?.reader(),
                OpeningResult(
                    response.status,
                    response.payload,
                    currentOpeningAction?.openingType()
                )
            )
            return
        }
        onReaderConnectionFailed(
            currentOpeningAction?.reader(),
            currentOpeningAction?.openingType(),
            response.status
        )
    }

    override fun onFragmentReceived(bs: ByteArray) {
        sessionReport.fragmentReceived(bs)
    }

    override fun onDataSent(bs: ByteArray) {
        sessionReport.sendingFragment(bs)
    }

    /**
     * The long argument is unused; GATT is closed here as well as disconnected before the
     * TIMED_OUT failure is reported.
     */
    override fun onTimeout(handle: ReaderHandle, l: Long) {
        sessionReport.onTimeout(handle)
        session.sessionProtocol.disconnect()
        session.sessionProtocol.closeGatt()
        onReaderConnectionFailed(currentOpeningAction?.reader(), currentOpeningAction?.openingType(), OpeningStatus.TIMED_OUT)
        onSessionClosed()
    }

    /**
     * The gate is released first, so a deferred close() finds this controller no longer owning it
     * and runs the full teardown.
     */
    private fun onSessionClosed() {
        tokenGate().release(this)
        if (reconnecting) {
            close()
            return
        }
        resumeScan()
    }

    /**
     * Restarts the scan only when no session is active.
     */
    fun checkPending() {
        if (!session.sessionProtocol.isSessionActive()) {
            session.scanHandler.restartScan()
        }
    }

    /**
     * The mediator, the scan handler and the external hooks are told in that fixed order;
     * onFirstDeviceFound and onDevicesEmptied reuse these two methods.
     */
    override fun onReadersInRange() {
        session.openingTriggerMediator.readersInRange()
        session.scanHandler.onReadersInRange()
        connectionHooks.onReadersInRange()
    }

    override fun onNoReadersInRange() {
        session.openingTriggerMediator.noReadersInRange()
        session.scanHandler.onNoReadersInRange()
        connectionHooks.onNoReadersInRange()
    }

    override fun onFirstDeviceFound() = onReadersInRange()

    override fun onDevicesEmptied() = onNoReadersInRange()

    override fun onScanIdle() {
        connectionHooks.onScanIdle()
    }

    override fun onScanResumed() {
        connectionHooks.onScanResumed()
    }

    /**
     * The visibility callbacks assume every ProximityDevice they receive is a Reader.
     */
    override fun onReaderAppeared(device: ProximityDevice) {
        postEvent(ReaderVisibilityEvent.readerAppeared(device as Reader))
    }

    override fun onReaderUpdated(device: ProximityDevice) {
        postEvent(ReaderVisibilityEvent.readerUpdated(device as Reader))
    }

    override fun onReaderDisappeared(device: ProximityDevice) {
        postEvent(ReaderVisibilityEvent.readerDisappeared(device as Reader))
    }

    override fun onReaderConnectionOpened(reader: Reader?, type: OpeningType) {
        postEvent(ReaderConnectionEvent.opened(reader, type))
    }

    override fun onReaderConnectionClosed(reader: Reader?, result: OpeningResult) {
        postEvent(ReaderConnectionEvent.closed(reader, result))
    }

    override fun onReaderConnectionFailed(reader: Reader?, type: OpeningType?, status: OpeningStatus) {
        postEvent(ReaderConnectionEvent.failed(reader, type, status))
    }

    /**
     * Every event goes to the EventBus bound to the session's context.
     */
    private fun postEvent(obj: Any) {
        EventBus.getInstance(session.context).post(obj)
    }

    val readerConnectionManagerCore: ReaderConnectionManagerCore
        get() = (mobileKeys as ConnectionCoreProvider).connectionManagerCore

    override fun onScanAborted() {
    }

    override fun onScanError(i: Int) {
    }

    /**
     * Read from the MobileKeysApi singleton on each access and not cached.
     */
    val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    /**
     * The gate lives on the shared mobileKeys instance, so it limits openings across everything
     * that uses that gate, not only this controller.
     */
    private fun tokenGate(): TokenGate {
        return (mobileKeys as MobileKeysProvider).tokenGate
    }

    fun newFilteredSessionFactory(
        configuration: ScanConfiguration,
        executor: TaskQueue,
        creator: SignalFilterCreator
    ): FilteredSessionFactory {
        // This controller is passed twice, as both listener arguments, so the factory's callbacks
        // come back here.
        return FilteredSessionFactory(configuration as ScanSettingsSource, executor, this, this, creator)
    }

    /**
     * Bundles one started session's collaborators; sessionClosed is its only mutable field.
     */
    data class SessionComponents(
        val deviceMatcher: DeviceMatcher,
        val context: Context,
        val readerConnection: FilteredSessionFactory,
        val openingTriggerMediator: OpeningTriggerMediator,
        val sessionScanner: SessionTracker,
        val scanConfiguration: ScanConfiguration,
        val scanHandler: ScanHandler,
        val sessionProtocol: BleSession,
        var sessionClosed: Boolean = false
    )

    companion object {
        private val DECODED_CONSTANT: String = StringDecoder.decodeTwoPass("", '\u0047', '\u00d4', '\u0002')
    }
}
