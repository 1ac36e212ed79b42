package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;
import app.crypto.OpeningConfig;
import app.crypto.OpeningRoute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Passes each scanned reader to the registered triggers; the first that opens decides. A reader
 * with a network address is opened over the network with Bluetooth as fallback, any other over
 * Bluetooth.
 */
public class OpeningTriggerMediator {

    private final List<OpeningTrigger> triggers;
    private BleScanner scanner;

    public OpeningTriggerMediator(OpeningTrigger... triggers) {
        // Copied, so later changes to the caller's array do not reach this list; triggers run in
        // the order given.
        this.triggers = new ArrayList<>(Arrays.asList(triggers));
    }

    public void create(BleScanner scanner) {
        this.scanner = scanner;
    }

    public List<Reader> listReaders() {
        // Before create or after destroy there is no scanner: the list is empty and openReader
        // does nothing.
        return scanner == null ? Collections.<Reader>emptyList() : scanner.listReaders();
    }

    public void openReader(Reader reader, OpeningType openingType) {
        if (scanner != null) {
            scanner.open(reader, openingType);
        }
    }

    public OpeningConfig onScanReceivedInternal(Context context, Reader reader) {
        for (OpeningTrigger trigger : triggers) {
            OpeningTriggerAction action = trigger.onScanReceived(reader);
            // The first trigger that opens decides; later triggers are not asked for this scan.
            if (action.action() == OpeningTriggerAction.Action.OPEN_READER) {
                // Network support is read from the reader in the trigger's action, which may
                // differ from the scanned reader.
                OpeningRoute settings = action.reader().isNetworkSupported() ? OpeningRoute.NETWORK : OpeningRoute.BUSY;
                return new OpeningConfig(settings, action, reader);
            }
        }
        return new OpeningConfig(OpeningRoute.NONE, OpeningTriggerAction.noOpening(), reader);
    }

    /**
     * @param address the reader's address, null when the session had no reader
     */
    public void sessionFinished(String address, OpeningStatus openingStatus, OpeningType openingType) {
        // Sessions without a reader are not reported, so triggers always receive an address.
        if (address == null) {
            return;
        }
        for (OpeningTrigger trigger : triggers) {
            trigger.onSessionFinished(address, openingStatus, openingType);
        }
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
        scanner = null;
    }

    public void readersInRange() {
    }

    public void noReadersInRange() {
        for (OpeningTrigger trigger : triggers) {
            trigger.onNoReadersInRange();
        }
    }
}
