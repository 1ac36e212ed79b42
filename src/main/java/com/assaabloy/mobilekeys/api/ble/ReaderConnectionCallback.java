/*
 * Relays reader connection events from the shared event bus to a single listener. registerReceiver
 * stores the listener and subscribes this object to ReaderConnectionEvent. onEvent then maps each
 * event type to the matching listener method, passing the connection info, close reason or failure
 * reason. unregisterReceiver clears the listener and unsubscribes.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import app.crypto.EventBus;
import app.crypto.ReaderConnectionEvent;

import com.assaabloy.mobilekeys.api.EventReceiver;

/**
 * The ReaderConnectionCallback serves the configured ReaderConnectionListener and converts between Event and
 * the desired method for ReaderConnectionListener.
 */
public class ReaderConnectionCallback implements EventReceiver {

    private final EventBus broadcaster;


    public ReaderConnectionCallback(Context context) {

        // The bus instance is looked up with the application context rather than the context
        // passed in.
        Context applicationContext = context.getApplicationContext();
        broadcaster = EventBus.getInstance(applicationContext);
    }

    private ReaderConnectionListener readerConnectionListener;

    @Override
    public void onEvent(Object event) {

        // With no listener set, as after unregisterReceiver, events are dropped. The cast relies
        // on ReaderConnectionEvent being the only class this object registers for.
        if (readerConnectionListener != null) {
            ReaderConnectionEvent readerConnectionEvent = (ReaderConnectionEvent) event;

            Reader reader = readerConnectionEvent.getReader();
            switch (readerConnectionEvent.getEventType()) {

                case CONNECTION_OPENED:
                    readerConnectionListener.onReaderConnectionOpened(reader, readerConnectionEvent.getConnectionInfo());
                    break;
                case CONNECTION_CLOSED:
                    readerConnectionListener.onReaderConnectionClosed(reader, readerConnectionEvent.getCloseReason());
                    break;
                case CONNECTION_FAILED:
                    readerConnectionListener.onReaderConnectionFailed(reader, readerConnectionEvent.getConnectionInfo(), readerConnectionEvent.getFailureReason());
                    break;
                // Any other event type is ignored.
                default:
            }
        }
    }

    public void registerReceiver(ReaderConnectionListener callback) {

        // The listener is stored before subscribing, so an event delivered right after
        // registration finds it. Calling this again replaces the previous listener.
        this.readerConnectionListener = callback;
        broadcaster.register(this, ReaderConnectionEvent.class);
    }

    public void unregisterReceiver() {

        this.readerConnectionListener = null;
        broadcaster.unregister(this, ReaderConnectionEvent.class);
    }


}
