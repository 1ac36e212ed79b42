/*
 * Records one reader connection outcome and never changes after creation. Only the three factories
 * build it, and each fixes which optional fields are filled: opened events carry the reader and
 * opening type, closed events take the type from the result, and failed events add a status.
 * Fields a factory does not set stay null, so callers must check the kind before reading a close
 * or failure reason.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

/**
 * A reader connection was opened, closed with a result, or failed.
 */
public final class ReaderConnectionEvent {

    public enum Kind {
        CONNECTION_OPENED, CONNECTION_CLOSED, CONNECTION_FAILED
    }

    private final Kind eventType;
    private final Reader reader;
    private final OpeningType connectionInfo;
    private final OpeningResult closeReason;
    private final OpeningStatus failureReason;

    private ReaderConnectionEvent(Kind eventType, Reader reader, OpeningType connectionInfo, OpeningResult closeReason,
            OpeningStatus failureReason) {
        this.eventType = eventType;
        this.reader = reader;
        this.connectionInfo = connectionInfo;
        this.closeReason = closeReason;
        this.failureReason = failureReason;
    }

    public static ReaderConnectionEvent opened(Reader reader, OpeningType type) {
        return new ReaderConnectionEvent(Kind.CONNECTION_OPENED, reader, type, null, null);
    }

    public static ReaderConnectionEvent closed(Reader reader, OpeningResult result) {
        // The type is read from the result, so a null result throws NullPointerException here.
        return new ReaderConnectionEvent(Kind.CONNECTION_CLOSED, reader, result.openingType(), result, null);
    }

    public static ReaderConnectionEvent failed(Reader reader, OpeningType type, OpeningStatus status) {
        return new ReaderConnectionEvent(Kind.CONNECTION_FAILED, reader, type, null, status);
    }

    public Kind getEventType() {
        return eventType;
    }

    public Reader getReader() {
        return reader;
    }

    public OpeningType getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * Null unless the kind is CONNECTION_CLOSED.
     */
    public OpeningResult getCloseReason() {
        return closeReason;
    }

    /**
     * Null unless the kind is CONNECTION_FAILED.
     */
    public OpeningStatus getFailureReason() {
        return failureReason;
    }
}
