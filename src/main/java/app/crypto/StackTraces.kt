/*
 * Writes a throwable's printed stack trace, including its causes, into a string.
 */
package app.crypto

import java.io.PrintWriter
import java.io.StringWriter

fun Throwable.getStackTraceString(): String {
    val sw = StringWriter()
    printStackTrace(PrintWriter(sw))
    return sw.toString()
}
