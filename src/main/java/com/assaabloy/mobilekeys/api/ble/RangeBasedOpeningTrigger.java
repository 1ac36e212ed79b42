package com.assaabloy.mobilekeys.api.ble;

import android.os.SystemClock;

import app.crypto.ProximityDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a simple way for range based opening types to trigger opening without too much boilerplate.
 *
 * Extending this class requires only to implement {@link #isInRange(Reader)} to define the range and setting a grace period and
 * opening type, this class handles the following:
 * <ul>
 * <li>Trigger opening when a reader supporting the opening type is in range and not within the grace period.</li>
 * <li>Check that reader supports the given opening type.</li>
 * <li>Reset the grace period when the last opened reader goes out of range.</li>
 * </ul>
 *
 */
public abstract class RangeBasedOpeningTrigger extends OpeningTrigger {

    private final static Logger LOGGER = LoggerFactory.getLogger(RangeBasedOpeningTrigger.class);

    private final OpeningType openingType;
    private final long gracePeriod;
    private final boolean gracePeriodAfterFailure;

    private long lastFinishedSession;
    private ProximityDevice lastOpenedReader;

    /**
     * @param gracePeriod Duration in ms after a finished session during which no new open is triggered for the same
     *                    reader even if it is still in range.
     * @param openingType The opening type this trigger should trigger.
     */
    protected RangeBasedOpeningTrigger(long gracePeriod, OpeningType openingType) {
        this(gracePeriod, openingType, false);
    }

    /**
     *
     * @param gracePeriod Duration in ms after a finished session during which no new open is triggered for the same
     *                    reader even if it is still in range.
     * @param openingType The opening type this trigger should trigger.
     * @param gracePeriodAfterFailure Flag indicating if a failed opening should give rise to a grace period before the next open.
     */
    protected RangeBasedOpeningTrigger(long gracePeriod, OpeningType openingType, boolean gracePeriodAfterFailure) {
        this.gracePeriod = gracePeriod;
        this.openingType = openingType;
        this.gracePeriodAfterFailure = gracePeriodAfterFailure;
    }

    @Override
    public OpeningTriggerAction onScanReceived(Reader reader) {
        // A null reader, or one without this opening type, never changes the stored state.
        if (reader == null || !reader.supportsOpeningType(openingType)) {
            return OpeningTriggerAction.noOpening();
        }

        if (isInRange(reader)) {

            // same reader and within grace period means no opening
            if (reader.equals(lastOpenedReader) && isInGracePeriod()) {
                return OpeningTriggerAction.noOpening();
            }

            // store opened reader and open it
            lastOpenedReader = reader;
            // Zero marks "no finished session yet"; the grace period only starts once
            // onSessionFinished records a time for this reader.
            lastFinishedSession = 0;

            return OpeningTriggerAction.openReader(reader, openingType);
        }
        else {

            // reader out of range, forget it if it was the last opened one
            if (reader.equals(lastOpenedReader)) {
                lastOpenedReader = null;
                readerOutOfRange();
                return super.onScanReceived(reader);
            }

            else
                return super.onScanReceived(reader);
        }
    }

    @Override
    public void onSessionFinished(String address, OpeningStatus openingStatus, OpeningType type) {

        // The session counts only if it matches the last opened reader's address and this
        // trigger's opening type. Sessions of other triggers or readers leave the grace state
        // untouched.
        boolean sameReader = lastOpenedReader != null && address.equals(lastOpenedReader.address()) && type == this.openingType;
        boolean successfulOpening = bleSessionCompleted(openingStatus);

        // session was aborted
        if (sameReader && !successfulOpening) {

            // check if failing session implies a grace period
            if (gracePeriodAfterFailure) {
                // Without this flag a failed session leaves lastFinishedSession at 0, so the next
                // in-range scan opens again straight away.
                lastFinishedSession = getSystemTime();
            }
        }

        // session was completed
        if (sameReader && successfulOpening) {
            lastFinishedSession = getSystemTime();
        }
    }

    @Override
    public void onNoReadersInRange() {
        // Clears both fields, so the next reader in range opens without any grace period.
        lastOpenedReader = null;
        lastFinishedSession = 0;
    }

    /**
     * Handles the event of the last opened reader going out of range.
     */
    void readerOutOfRange() {
        lastFinishedSession = 0;
    }

    /**
     * Implementation of this abstract method defines the reader range within which this trigger activates.
     *
     * @param reader The reader under consideration.
     * @return true if the reader is within the defined range.
     */
    protected abstract boolean isInRange(Reader reader);

    /**
     *
     * @return The system time in milliseconds.
     */
    long getSystemTime() {
        // Uses elapsed realtime, not wall clock, so grace periods keep working across clock
        // changes and device sleep.
        return SystemClock.elapsedRealtime();
    }

    private boolean bleSessionCompleted(OpeningStatus openingStatus) {
        // READER_FAILURE and REJECTED count as completed, because the reader answered. Any other
        // status is treated as a failed session.
        return openingStatus == OpeningStatus.SUCCESS || openingStatus == OpeningStatus.READER_FAILURE || openingStatus == OpeningStatus.REJECTED;
    }

    private boolean isInGracePeriod() {
        // With lastFinishedSession still 0, delta is the full uptime in ms, so for any realistic
        // gracePeriod this returns false. Example: gracePeriod 3000, session finished at 10000,
        // now 12000 gives delta 2000, still in grace.
        long delta = getSystemTime() - lastFinishedSession;
        return delta < gracePeriod;
    }

}
