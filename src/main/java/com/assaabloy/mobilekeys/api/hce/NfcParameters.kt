package com.assaabloy.mobilekeys.api.hce

/**
 * How card emulation answers readers: also with the screen off, and how long a reader session
 * lasts at most (0: until the reader leaves).
 */
class NfcParameters @JvmOverloads constructor(
    private val attemptNfcWithScreenOff: Boolean = false,
    private val timeoutMs: Long = 0
) {
    /**
     * Default false; set true to also answer readers with the screen off.
     */
    fun attemptNfcWithScreenOff(): Boolean = attemptNfcWithScreenOff

    fun timeout(): Long = timeoutMs
}
