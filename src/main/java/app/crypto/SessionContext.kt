package app.crypto

import android.os.SystemClock

/**
 * Times a reader session from initialize until it is run at the session's close, and reports
 * the duration to the event sink.
 */
class SessionContext(private val eventSink: ConnectionListener?) : CardCommand {
    private var started = 0L

    fun initialize() {
        started = SystemClock.elapsedRealtime()
    }

    override fun execute() {
        // If initialize never ran, this reports the time since boot; the duration is truncated to
        // Int.
        eventSink?.onKeyUpdate(SingleTiming((SystemClock.elapsedRealtime() - started).toInt()))
    }
}
