/*
 * Relays reader visibility events from the shared event bus to a single listener. onEvent calls
 * onReaderAppeared, onReaderUpdated or onReaderDisappeared with the event's reader. Nothing is
 * delivered until registerReceiver subscribes this object, and unregisterReceiver ends delivery.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import app.crypto.EventBus;

import com.assaabloy.mobilekeys.api.EventReceiver;

/**
 * The ReaderVisibilityCallback serves the configured ReaderVisibilityListener and converts between Event and
 * the desired method for ReaderVisibilityListener.
 */
public class ReaderVisibilityCallback implements EventReceiver {

    private final EventBus broadcaster;

    public ReaderVisibilityCallback(Context context) {

        Context applicationContext = context.getApplicationContext();
        broadcaster = EventBus.getInstance(applicationContext);
    }

    private ReaderVisibilityListener readerVisibilityListener;

    @Override
    public void onEvent(Object event) {

        // Events are dropped while no listener is set. The cast relies on ReaderVisibilityEvent
        // being the only class this object subscribes to.
        if (readerVisibilityListener != null) {
            ReaderVisibilityEvent visibilityEvent = (ReaderVisibilityEvent) event;
            switch (visibilityEvent.getEventType()) {
                case READER_APPEARED:
                    readerVisibilityListener.onReaderAppeared(visibilityEvent.getReader());
                    break;
                case READER_UPDATED:
                    readerVisibilityListener.onReaderUpdated(visibilityEvent.getReader());
                    break;
                case READER_DISAPPEARED:
                    readerVisibilityListener.onReaderDisappeared(visibilityEvent.getReader());
                    break;
                default:
            }
        }
    }

    public void registerReceiver(ReaderVisibilityListener callback) {

        // Calling this again replaces the previous listener rather than adding a second one.
        this.readerVisibilityListener = callback;
        broadcaster.register(this, ReaderVisibilityEvent.class);
    }

    public void unregisterReceiver() {

        // With the listener cleared, onEvent ignores anything still delivered to it.
        this.readerVisibilityListener = null;
        broadcaster.unregister(this, ReaderVisibilityEvent.class);
    }



}
