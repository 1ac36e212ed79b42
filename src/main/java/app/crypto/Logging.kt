/*
 * Logger helpers that name loggers by class, or by class plus an eight-digit identity hash so that
 * each instance logs under its own name.
 */
package app.crypto

import org.slf4j.Logger
import org.slf4j.LoggerFactory

private inline fun <reified T> T.getClassLogger(): Logger = LoggerFactory.getLogger(T::class.java)!!

val <T> T.identityHash: String
    get() = toPaddedHex(System.identityHashCode(this))

/**
 * Masking to the unsigned range keeps negative values positive: -1 becomes ffffffff, and 255 is
 * padded to 000000ff.
 */
fun toPaddedHex(value: Int) = (value.toLong() and 0xffffffffL)
    .toString(16)
    .padStart(8, '0')

private inline fun <reified T> T.createIdentityLogger(): Logger {
    val classSimpleName = T::class.java.simpleName ?: StringDecoder.decodeWithMode("", '\u00cf', '\u009f', '\u0002')
    return LoggerFactory.getLogger("$classSimpleName-$identityHash")
}
