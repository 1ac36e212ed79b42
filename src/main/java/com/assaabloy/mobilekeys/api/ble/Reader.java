package com.assaabloy.mobilekeys.api.ble;

import app.crypto.BleDeviceProfile;
import app.crypto.ProximityDevice;
import app.crypto.StringJoinKt;

import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;
import com.assaabloy.mobilekeys.common.annotation.Experimental;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

/**
 * A reader identified by its BLE address.
 *
 * Signal strength analysis is available to determine the opening types for which the reader is in range.
 */
public abstract class Reader extends ProximityDevice {

    protected Reader(String address, String identifier, BleDeviceProfile profile) {
        super(identifier, address, profile);
    }

    protected Reader(String address, String identifier, BleDeviceProfile profile, SignalFilter filter) {
        super(identifier, address, profile, filter);
    }
    /**
     * The current RSSI level of this reader. This may vary greatly over time and depending on other external factors.
     *
     * @return The RSSI level in dBm.
     * @see #rawRssi()
     */
    public abstract int rssi();

    /**
     * The current raw RSSI level of this reader, before smoothing.
     *
     * @return The RSSI level in dBm.
     */
    public abstract int rawRssi();

    /**
     * The timestamp in milliseconds which describes the last time this reader has been discovered.
     *
     * @return The time this reader has been discovered.
     */
    public abstract long lastScanTimeStamp();

    /**
     * Historical information about the scans of this reader.
     *
     * @return The scan history of the reader.
     */
    public abstract Collection<Long> scanHistory();

    /**
     * Returns the movement of the reader.
     *
     * @return The movement of the reader
     */
    public abstract Movement getMovement();

    /**
     * @return The address of the reader
     */
    @Override
    public String address() {
        return super.address();
    }

    /**
     * The reader name. Note that the name of a reader is optional and may be null.
     *
     * @return The name of the reader
     */
    @Override
    public String getName() {
        return super.getName();
    }

    /**
     * Optional data obtained in the scan response message.
     *
     * @return The optional scan response data for the reader.
     */
    public byte[] getOptionalScanResponseData() {
        return profile.getScanResponseData();
    }

    /**
     * @param name The name to set to this reader.
     */
    @Override
    protected void setName(String name) {
        super.setName(name);
    }

    /**
     * The current range state of the reader.
     *
     * @return The current state of the reader
     */
    public ReaderState readerState() {

        // Ranges are checked in the order proximity, seamless, motion

        if (this.supportsOpeningType(OpeningType.PROXIMITY) && isInProximityRange()) {
            return ReaderState.WITHIN_PROXIMITY_RANGE;
        }

        else if (this.supportsOpeningType(OpeningType.SEAMLESS) && isInSeamlessRange()) {
            return ReaderState.WITHIN_SEAMLESS_RANGE;
        }

        else if (this.supportsOpeningType(OpeningType.MOTION) && isInMotionRange()) {
            return ReaderState.WITHIN_MOTION_RANGE;
        }

        // The application specific range is not reported as a reader state
        else {
            return ReaderState.OUT_OF_RANGE;
        }
    }

    /**
     * Returns the set of all opening types that the reader supports.
     *
     * @return A set of opening types supported by the reader.
     */
    public Set<OpeningType> supportedOpeningTypes() {
        Set<OpeningType> openingTypes = new HashSet<>(profile.getCommunicationProfile().getSupportedOpeningTypes());
        // Added on top of the profile's types, so it shows up even when the communication profile
        // does not list it.
        openingTypes.add(OpeningType.APPLICATION_SPECIFIC);
        return openingTypes;
    }

    /**
     * Checks if the reader supports a given opening type.
     *
     * @param openingType The opening type to check for.
     * @return true if the reader supports the given opening type, otherwise false.
     */
    public boolean supportsOpeningType(OpeningType openingType) {
        // Keep this in step with supportedOpeningTypes, which also always includes
        // APPLICATION_SPECIFIC.
        return OpeningType.APPLICATION_SPECIFIC == openingType ||
                profile.getCommunicationProfile().supportsOpeningType(openingType);
    }

    /**
     * Checks if a reader is in the range of a given openingType.
     *
     * @param openingType The opening type to check range for.
     * @return true if the reader is in range of the given openingType, false otherwise.
     */
    public boolean isInRange(OpeningType openingType) {

        switch(openingType)
        {
            case PROXIMITY:
                return isInProximityRange();

            case MOTION:
                return isInMotionRange();

            case SEAMLESS:
                return isInSeamlessRange();

            case APPLICATION_SPECIFIC:
                return isInApplicationSpecificRange();

            // Opening types without a threshold are treated as always in range.
            default:
                // Other opening types have no range
                return true;
        }
    }

    /**
     * Returns true if this reader is in Proximity range.
     *
     * @return true if the reader is within proximity range.
     */
    public boolean isInProximityRange() {
        // RSSI is negative dBm, so >= means "at least this strong". Example: threshold -60 with
        // rssi -55 is in range, while -65 is not.
        return rssi() >= profile.getRssiConfiguration().proximity();
    }

    /**
     * Returns true if this reader is in Motion range.
     *
     * @return true if the reader is within motion range.
     */
    public boolean isInMotionRange() {
        return rssi() >= profile.getRssiConfiguration().motion();
    }

    /**
     * Returns true if this reader is in Seamless range.
     *
     * @return true if the reader is within seamless range.
     */
    public boolean isInSeamlessRange() {
        return rssi() >= profile.getRssiConfiguration().seamless();
    }

    /**
     * Returns true if this reader is in Application Specific range.
     *
     * @return true if the reader is within application specific range.
     */
    public boolean isInApplicationSpecificRange() {
        return rssi() >= profile.getRssiConfiguration().applicationSpecific();
    }

    /**
     * Returns true if the reader prefers NFC tap opening.
     *
     * @return true if tap opening is preferred.
     */
    public boolean isNfcTapPreferred() {
        return profile.getCommunicationProfile().isNfcTapPreferred();
    }

    /**
     * Returns true if the reader supports enhanced tap opening
     *
     * @return true if the reader supports enhanced tap opening
     */
    @Experimental
    public boolean isEnhancedTapSupported() {
        return profile.getCommunicationProfile().isEnhancedTapSupported();
    }

    /**
     * Returns true if the reader is network enabled
     *
     * @return true if the reader is network enabled
     */
    @Experimental
    public boolean isNetworkSupported() {
        // Depends only on a non-null network address, whatever else the profile says.
        return networkAddress() != null;
    }

    /**
     * Returns the network address of the reader.
     *
     * @return The network address of the reader if it has one, otherwise null.
     */
    @Experimental
    public String networkAddress() {
        return profile.getCommunicationProfile().getNetworkAddress();
    }

    /**
     * Returns the profile version of the given reader.
     *
     * @return The profile version of the reader
     */
    public CommunicationProfileVersion profileVersion() {
        return profile.getCommunicationProfile().getProfileVersion();
    }

    /**
     * Returns the RSSI configuration for the reader.
     *
     * @return The RSSI configuration for the reader.
     */
    public RssiConfiguration getRssiConfiguration() {
        return profile.getRssiConfiguration();
    }

    /**
     * Two readers are considered equal if they have the same address. Comparison with other classes
     * will be considered as not equal.
     *
     * @param other the reference object to compare a reader with
     * @return true if and only if both readers have the same address, false otherwise
     */
    @Override
    public boolean equals(Object other) {

        if (this == other) return true;
        // Any Reader subclass with the same address is equal, so scans of one device compare equal
        // across instances.
        if (!(other instanceof Reader)) return false;

        // Reader considered equal if it has the same address
        Reader otherReader = (Reader) other;
        return this.address().equals(otherReader.address());
    }

    /**
     * The hash code of the reader is always equal to the hash code of its address.
     *
     * @return the hash code based on reader address.
     */
    @Override
    public int hashCode() {

        // Must stay consistent with equals, since both use only the address.
        return this.address().hashCode();
    }

    /**
     * Returns the state of this object as a string.
     *
     * @return The state of this object as a string.
     */
    @Override
    public String toString() {

        List<OpeningType> openingTypes = Arrays.asList(OpeningType.PROXIMITY, OpeningType.MOTION, OpeningType.SEAMLESS, OpeningType.APPLICATION_SPECIFIC);

        // Only these four types are checked for range; all other types are left out of
        // openingTypesInRange.
        List<OpeningType> openingTypesInRange = CollectionsKt.filter(openingTypes, this::isInRange);

        return "Reader{" +
                "address='" + address() + '\'' +
                ", name='" + getName() + '\'' +
                ", rssi=" + rssi() +
                ", rawRssi=" + rawRssi() +
                ", optionalScanResponseData='" + HexUtils.toHex(getOptionalScanResponseData()) + '\'' +
                ", lastScanTimeStamp=" + lastScanTimeStamp() +
                ", " +
                "supportedOpeningTypes=[" + StringJoinKt.joinWithTransform(", ", supportedOpeningTypes()) + "]" +
                ", openingTypesInRange=[" + StringJoinKt.joinWithTransform(", ", openingTypesInRange) + "]" +
                ", nfcTapPreferred=" + isNfcTapPreferred() +
                ", networkAddress=" + networkAddress() +
                ", profileVersion=" + profileVersion() +
                ", rssiConfiguration=" + getRssiConfiguration() +
                '}';
    }
}
