/*
 * Grants a token to one owner at a time, with a cooldown after each release. Acquire, release and
 * owner checks share the instance lock. A failed acquire throws IllegalStateException when the
 * holder has kept the token past 20 s and the cooldown is over.
 */
package app.crypto

import org.jetbrains.annotations.NotNull

class TokenGate(private val clock: Clock=MonotonicClock()) {

    /**
     * Starts at 0, so the first acquire succeeds for any non-negative clock time.
     */
    private var cooldownUntil: Long = 0L
    private var owner: Any? = null
    private var acquiredAt: Long = 0L

    private fun verifyTime(now: Long) {
        // A token held for more than 20 s after the cooldown is treated as a deadlock
        check(!(now >= cooldownUntil && now > acquiredAt + 20_000L)) {
            "".decodeThreePass('\u0087', '7', '\u0002') + now +
                "".decodeThreePass('\u00bb', '\u00fa', '\u0001') + acquiredAt +
                "".decodeThreePass('5', 'z', '\u0003') + cooldownUntil +
                "".decodeThreePass('\u00ff', ':', '\u0001') + owner
        }
    }

    @Synchronized
    fun tryAcquire(@NotNull who: Any): Boolean {
        val now = clock.now()

        return if (owner == null && now >= cooldownUntil) {
            owner = who
            acquiredAt = now
            true
        } else {
            verifyTime(now)
            false
        }
    }

    @Synchronized
    fun releaseAfter(who: Any, extraDelayMs: Long = 0L): Boolean {
        // Identity comparison: a non-owner gets false, and the cooldown stays unchanged.
        if (owner !== who) return false
        // start (or restart) cooldown only if owner is releasing
        cooldownUntil = clock.now() + extraDelayMs
        owner = null
        return true
    }

    fun release(who: Any) = releaseAfter(who, 0L)

    @Synchronized
    fun isOwner(who: Any): Boolean {
        return owner === who
    }
}
