package app.crypto

import android.os.SystemClock
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.OpeningStatus

/**
 * Where finished reader sessions are reported: to the analytics sink, by status and duration.
 */
class ReaderConnectionManagerCore(private val eventSink: ConnectionListener?) {
    fun sessionTracked(status: OpeningStatus, durationMs: Long) {
        // The duration is truncated to Int for the sink.
        eventSink?.onCommandResult(status.name, durationMs.toInt())
    }
}

/**
 * Times each reader session from its start and reports it when it ends.
 */
class SessionTracker(private val core: ReaderConnectionManagerCore) {
    private var started = 0L

    fun startTrack() {
        started = SystemClock.elapsedRealtime()
    }

    /**
     * @param lastSessionTime when scanning last resumed, in elapsed-realtime milliseconds
     */
    fun track(report: BleSessionReport, lastSessionTime: Long) {
        // The timer counts from the later of the start and the last resume. Started at 1000,
        // resumed at 4000, ended at 4500 gives 500 ms.
        core.sessionTracked(report.getOpeningStatus(), SystemClock.elapsedRealtime() - maxOf(started, lastSessionTime))
    }
}
