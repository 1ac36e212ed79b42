/*
 * Forwards events from a shared EventBus to one listener through a callback: registerReceiver
 * stores the listener and subscribes for eventType, onEvent passes each event along with that
 * listener, and unregisterReceiver clears it and unsubscribes.
 */
package app.crypto

import android.content.Context

import com.assaabloy.mobilekeys.api.EventReceiver

open class EventListenerRegistry<T>
(context: Context, private val eventType: Class<*>, private val callback: EventCallback<T>) :
    EventReceiver {

    interface EventCallback<T> {
        fun eventReceived(listener: T, event: Any)
    }
    private val dispatcher: EventBus = EventBus.getInstance(context.applicationContext)
    private var listener: T? = null
    override fun onEvent(event: Any) {
        // Events that arrive while no listener is set are dropped.
        val listener =this.listener ?: return
        callback.eventReceived(listener, event)
    }
    open fun registerReceiver(listener: T) {
        this.listener = listener
        dispatcher.register(this, eventType)
    }

    open fun unregisterReceiver() {
        this.listener = null
        dispatcher.unregister(this, eventType)
    }
}
