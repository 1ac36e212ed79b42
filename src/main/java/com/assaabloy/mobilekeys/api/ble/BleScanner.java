package com.assaabloy.mobilekeys.api.ble;

import java.util.List;

/**
 * The central role: what triggers see of the scanner.
 */
public interface BleScanner {
    List<Reader> listReaders();

    /**
     * Bluetooth only; openNetwork may fall back to this when fallBackToBluetooth is set.
     */
    void open(Reader reader, OpeningType openingType);

    /**
     * @param fallBackToBluetooth whether to open over Bluetooth when the network opening fails
     */
    void openNetwork(Reader reader, OpeningType openingType, boolean fallBackToBluetooth);

    ReaderConnectionListener getReaderConnectionListener();

    ScanConfiguration getScanConfiguration();
}
