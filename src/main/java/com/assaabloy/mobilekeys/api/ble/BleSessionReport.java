/*
 * Keeps a log of one Bluetooth opening: each connect, fragment, disconnect, timeout and close adds
 * a line of text to the event list. The end-of-transmission, timeout and status-bearing close
 * calls also set the opening status. Read the status and a copy of the events once the session is
 * over.
 */
package com.assaabloy.mobilekeys.api.ble;

import app.crypto.ReaderHandle;
import app.crypto.ReaderResponse;
import java.util.ArrayList;
import java.util.List;

/**
 * The record of one opening over Bluetooth: what was asked, what happened on the way and how it
 * ended.
 */
public class BleSessionReport {

    private final OpeningTriggerAction action;
    private final List<String> events = new ArrayList<>();
    /**
     * Stays BLUETOOTH_COMMUNICATION_FAILED unless an end of transmission, a timeout or a close
     * with a status sets another, so a session that breaks off early reports that failure.
     */
    private OpeningStatus openingStatus = OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED;

    public BleSessionReport(OpeningTriggerAction action) {
        this.action = action;
    }

    public void onConnect(int connectionId) {
        logEvent("Connected " + connectionId);
    }

    public void onClose() {
        logEvent("Closed");
    }

    public void onClose(OpeningStatus status) {
        openingStatus = status;
        logEvent("Closed " + status);
    }

    public void logEvent(String event) {
        events.add(event);
    }

    public void onDisconnect(SessionState state) {
        logEvent("Disconnected " + state);
    }

    public void onEotReceived(ReaderResponse response) {
        openingStatus = response.getStatus();
        logEvent("End of transmission " + response.getStatus());
    }

    public void fragmentReceived(byte[] fragment) {
        logEvent("Received " + fragment.length);
    }

    public void sendingFragment(byte[] fragment) {
        logEvent("Sent " + fragment.length);
    }

    public void onTimeout(ReaderHandle reader) {
        openingStatus = OpeningStatus.TIMED_OUT;
        logEvent("Timed out " + reader.address());
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    public OpeningTriggerAction getAction() {
        return action;
    }

    public List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
