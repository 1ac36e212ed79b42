package com.assaabloy.mobilekeys.api.ble;

/**
 * How an opening ended: its status, the reader's response payload and the type of opening.
 */
public class OpeningResult {

    private final OpeningStatus openingStatus;
    private final byte[] payload;
    private final OpeningType openingType;

    public OpeningResult(OpeningStatus openingStatus, byte[] payload, OpeningType openingType) {
        this.openingStatus = openingStatus;
        // Copied in and out, so neither side can change the stored bytes; null stays null.
        this.payload = payload == null ? null : payload.clone();
        this.openingType = openingType;
    }

    public OpeningStatus openingStatus() {
        return openingStatus;
    }

    public byte[] payload() {
        return payload == null ? null : payload.clone();
    }

    public OpeningType openingType() {
        return openingType;
    }
}
