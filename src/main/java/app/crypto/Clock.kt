package app.crypto

interface Clock {
    fun now(): Long
}

class SystemClock2 : Clock {
    override fun now(): Long = ClockUtil.millis()
}
