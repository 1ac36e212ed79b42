package com.assaabloy.mobilekeys.api

/**
 * A reader connection opened, closed, or reported something on the way.
 */
enum class ReaderConnectionEventType {
    /**
     * Stored name() or ordinal values break if constants are renamed or reordered.
     */
    OPENED, CLOSED, INFO
}
