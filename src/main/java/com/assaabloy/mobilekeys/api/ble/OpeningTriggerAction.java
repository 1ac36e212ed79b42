/*
 * Built only through noOpening and openReader, an action either carries no reader and no type, or
 * names the reader to open and how to open it.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * What a trigger decided for a reader: open it with an opening type, or nothing.
 */
public final class OpeningTriggerAction {

    public enum Action {
        NO_OPENING, OPEN_READER
    }

    /**
     * One shared instance serves every no-opening answer, since it holds no reader or type.
     */
    private static final OpeningTriggerAction NO_OPENING = new OpeningTriggerAction(Action.NO_OPENING, null, null);

    private final Action action;
    private final Reader reader;
    private final OpeningType openingType;

    private OpeningTriggerAction(Action action, Reader reader, OpeningType openingType) {
        this.action = action;
        this.reader = reader;
        this.openingType = openingType;
    }

    public static OpeningTriggerAction noOpening() {
        return NO_OPENING;
    }

    public static OpeningTriggerAction openReader(Reader reader, OpeningType openingType) {
        return new OpeningTriggerAction(Action.OPEN_READER, reader, openingType);
    }

    public Action action() {
        return action;
    }

    public OpeningType openingType() {
        return openingType;
    }

    public Reader reader() {
        return reader;
    }

    /**
     * Null for a no-opening action, which has no reader.
     */
    public String getReaderAddress() {
        return reader == null ? null : reader.address();
    }
}
