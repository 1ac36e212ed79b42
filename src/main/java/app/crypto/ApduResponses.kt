/*
 * Builds the connection events that card emulation reports: opened, closed with a reason, and
 * informational.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent

/**
 * The events card emulation posts on the event bus.
 */
object ApduResponses {
    /**
     * An opened event passes -1 where the reason would go.
     */
    @JvmStatic
    fun activated(): HceConnectionEvent =
        HceConnectionEvent(ReaderConnectionEventType.OPENED, ReaderConnectionInfoType.INFO_NO_INFO, -1)

    @JvmStatic
    fun deactivated(reason: Int): HceConnectionEvent =
        HceConnectionEvent(ReaderConnectionEventType.CLOSED, ReaderConnectionInfoType.INFO_NO_INFO, reason)

    /**
     * Returns null for INFO_NO_INFO, so callers have no event to post when there is no
     * information.
     */
    @JvmStatic
    fun fromInfoType(info: ReaderConnectionInfoType): HceConnectionEvent? =
        if (info == ReaderConnectionInfoType.INFO_NO_INFO) null
        else HceConnectionEvent(ReaderConnectionEventType.INFO, info, -1)
}
