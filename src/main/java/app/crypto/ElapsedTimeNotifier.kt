/*
 * On each event, passes SystemClock elapsed realtime to the callback, unless entries is empty.
 */
package app.crypto

import android.os.SystemClock

class ElapsedTimeNotifier<T>(
    val entries: Map<String, T>,
    val callback: (Long) -> Unit
) :
    EventListener<Void> {

    override fun onEvent(v: Void?)
    {
        if (entries.isNotEmpty()) {
            callback(SystemClock.elapsedRealtime())
        }
    }
}
