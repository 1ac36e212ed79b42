/*
 * Callbacks for a reader connection that opens, closes with its result, or fails with a status.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * The app's listener for reader connections.
 */
public interface ReaderConnectionListener {
    void onReaderConnectionOpened(Reader reader, OpeningType openingType);

    void onReaderConnectionClosed(Reader reader, OpeningResult openingResult);

    void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus);
}
