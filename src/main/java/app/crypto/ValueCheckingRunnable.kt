/*
 * Adapts a producer lambda to Runnable; run discards its result.
 */
package app.crypto

class ValueCheckingRunnable(private val producer: () -> Any) : Runnable {
    override fun run() {
        producer()
    }
}
