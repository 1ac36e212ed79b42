package app.crypto

import android.os.Handler
import android.os.Looper

object MainThreadRunner {
    /** Runs the block on the main thread. */
    @JvmStatic
    fun execute(block: () -> Unit) {
        // Always posts, even from the main thread, so the block runs later, never inline.
        Handler(Looper.getMainLooper()).post(block)
    }
}
