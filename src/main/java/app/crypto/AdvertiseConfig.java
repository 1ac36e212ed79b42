/*
 * Lists the settings that the peripheral-role advertiser reads, most of which an implementation
 * must supply. The default methods fill in the rest. Several of them forward to a required getter,
 * others return fixed values, and the beacon UUID is parsed from the beacon base string.
 * Overriding a getter that others forward to, such as getChannels, changes every method that leads
 * to it.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * How the phone advertises itself to readers in the peripheral role, and what its adverts carry.
 * The advert layout has defaults: the Bluetooth base UUID for services, characteristics and
 * beacons, no beacon keys, and the channels as advert indices.
 */
public interface AdvertiseConfig {

    String BASE_UUID = "00000000-0000-1000-8000-00805f9b34fb";

    String getAdvertisingTag();

    String getSecondaryTag();

    int getFilterMode();

    boolean isConnectable();

    String getAlias();

    String getLocalName();

    int getTxPower();

    boolean isDebugMode();

    int getRssiThreshold();

    long getIntervalMillis();

    int getRssiMax();

    int getRetryCount();

    boolean isLowPower();

    String getDeviceName();

    List<Integer> getChannels();

    Set<OpeningType> getOpeningTypes();

    int getRssiMin();

    int getMaxRetries();

    boolean isMtuNegotiable();

    String getSecondaryAlias();

    int getAdvMode();

    boolean isResumable();

    int getVendorId();

    default List<Integer> getIndices() {
        return getChannels();
    }

    default List<Integer> getServiceIds() {
        // Forwards through getIndices to getChannels, so all three return the same list unless one
        // of them is overridden.
        return getIndices();
    }

    default int getAdvertiseMode() {
        return getAdvMode();
    }

    /** The platform's transmit power level, from 0 (ultra low) to 3 (high). */
    default int getTxPowerLevel() {
        // Defaults to 2 within that range, whatever getTxPower returns.
        return 2;
    }

    default String getServiceUuidBase() {
        return BASE_UUID;
    }

    default String getCharacteristicUuidBase() {
        return BASE_UUID;
    }

    default String getDescriptorUuid() {
        // This is the standard client characteristic configuration descriptor, the same one the
        // GATT session writes to enable notifications.
        return "00002902-0000-1000-8000-00805f9b34fb";
    }

    default String getBeaconUuidBase() {
        return BASE_UUID;
    }

    default UUID getBeaconUuid() {
        // With the default base this parses BASE_UUID itself; an override that is not a valid UUID
        // string makes UUID.fromString throw IllegalArgumentException.
        return UUID.fromString(getBeaconUuidBase());
    }

    default boolean isBeaconOnly() {
        return false;
    }

    default boolean isTimedAdvertising() {
        return false;
    }

    default int getBeaconMajor() {
        return 0;
    }

    default int getBeaconMinor() {
        return 0;
    }

    default int getManufacturerId() {
        return getVendorId();
    }

    default int getReferencePower() {
        // By default the reference power is the configured transmit power.
        return getTxPower();
    }

    default byte[] getProximityKey() {
        return new byte[0];
    }

    default byte[] getSecurityKey() {
        return new byte[0];
    }

    default int getSessionId() {
        return 0;
    }

    default int getCounter() {
        return 0;
    }

    default long getEpoch() {
        return 0;
    }

    default int getCheckSumSeed() {
        return 0;
    }

    default String getBeaconKeyHex() {
        return "";
    }
}
