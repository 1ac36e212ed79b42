package com.assaabloy.mobilekeys.api.ble;

/**
 * Decides from each scan of a reader whether to open it. The app registers its triggers with
 * the scan configuration.
 */
public abstract class OpeningTrigger {

    public OpeningTriggerAction onScanReceived(Reader reader) {
        // A trigger that overrides nothing never opens, so the mediator asks the next one.
        return OpeningTriggerAction.noOpening();
    }

    /**
     * @param address the reader's address
     */
    public void onSessionFinished(String address, OpeningStatus openingStatus, OpeningType openingType) {
    }

    public void onNoReadersInRange() {
    }
}
