/*
 * Declares a millisecond time source, with one implementation that reads ClockUtil.millis().
 */
package app.crypto

interface Clock {
    fun now(): Long
}

class MonotonicClock : Clock {
    override fun now(): Long = ClockUtil.millis()
}
