package com.assaabloy.mobilekeys.api.ble;

/**
 * The app's listener for readers coming into and out of view.
 */
public interface ReaderVisibilityListener {
    /**
     * One method for each ReaderVisibilityEvent event type.
     */
    void onReaderAppeared(Reader reader);

    void onReaderUpdated(Reader reader);

    void onReaderDisappeared(Reader reader);
}
