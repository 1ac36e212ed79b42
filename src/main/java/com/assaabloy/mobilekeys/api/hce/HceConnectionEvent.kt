package com.assaabloy.mobilekeys.api.hce

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType

/**
 * A reader session over NFC opened, closed (with the reason the link went down), or reported
 * something.
 */
class HceConnectionEvent(
    val eventType: ReaderConnectionEventType,
    val info: ReaderConnectionInfoType,
    val deactivationReason: Int
)
