package app.crypto

import android.os.SystemClock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds back the latest [SessionInfo] event. A following [PairTiming] event is merged into it, a following
 * [SessionInfo] event releases it unchanged, and once the delay has passed it is released with the next batch.
 *
 * @param delayMilliseconds How long a held [SessionInfo] event may wait before it is released.
 */
internal class DelayedEventBuffer(
    val delayMilliseconds: Int = 5000
) : BatchProcessor {
    var pendingEvent: Pair<Long, SessionInfo>? = null
    val log: Logger = LoggerFactory.getLogger(DelayedEventBuffer::class.java)!!

    override fun transform(events: Iterable<CommandType>): Iterable<CommandType> {
        val outEvents = mutableListOf<CommandType>()
        events.forEach { eIn ->
            val eOut = filterEvent(eIn)
            if (eOut != null) {
                outEvents.add(eOut)
            }
        }
        pendingEvent?.let {
            if (isExpired(it)) {
                pendingEvent = null
                return outEvents + listOf(it.second)
            }
        }

        return outEvents
    }

    private fun filterEvent(eIn: CommandType): CommandType? {
        return when (eIn) {
            is SessionInfo -> delayEvent(eIn)
            is PairTiming -> releaseEvent(eIn)
            else -> eIn
        }
    }

    private fun delayEvent(eIn: SessionInfo): SessionInfo? {
        val removedEvent = pendingEvent?.second
        pendingEvent = Pair(
            SystemClock.elapsedRealtime(),
            eIn
        )
        return removedEvent
    }

    private fun releaseEvent(eIn: PairTiming): SessionInfo? {
        val sessionInfoEvent = pendingEvent?.second
        return sessionInfoEvent?.let {
            pendingEvent = null
            sessionInfoEvent.copy(
                startTime = eIn.startTime,
                endTime = eIn.endTime
            )
        }
    }

    private fun isExpired(pair: Pair<Long, CommandType>): Boolean {
        return SystemClock.elapsedRealtime() > (pair.first + delayMilliseconds)
    }
}
