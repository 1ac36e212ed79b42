/*
 * Declares device facts such as OS, model, NFC and BLE support, plus small persistence hooks for
 * longs, strings, a flag and a UUID, and leaves their storage to implementations. The device ID
 * default combines two of these hooks: it reads the stored string first and falls back to
 * generating and storing a UUID.
 */
package app.crypto;

/**
 * What the library knows and keeps about the device it runs on.
 */
public interface LocalDeviceInfo {

    String SDK_VERSION = "1.0";

    String getOsVersion();

    String getEmptyConstant();

    boolean supportsBle();

    boolean hasSystemFeature2();

    String getAppVersionName();

    String getManufacturer();

    String getModel();

    String getSimOperatorName();

    void storeLong(long value);

    long readLong();

    String getStorageKeyName();

    void initializeSecureElement();

    boolean isInitialized();

    boolean isNfcEnabled();

    boolean isHceServiceEnabled();

    void storeString(String value);

    String loadString() throws IllegalAccessException, NoSuchMethodException;

    long readLongForKey(String key);

    void storeLongForKey(String key, long value);

    String loadStringOrNull() throws IllegalAccessException, NoSuchMethodException;

    void storeStringValue(String value);

    String readStoredString();

    String generateAndStoreUuid();

    boolean isFlagSet();

    void storeBoolean(boolean value);

    long getElapsedTime();

    /**
     * @return the identifier stored for this installation, made on first use
     */
    default String getDeviceId() {
        String stored = readStoredString();
        // Only a null read calls the generator; any non-null stored value is returned as is.
        return stored != null ? stored : generateAndStoreUuid();
    }

    /**
     * Returns the interface constant, not a value queried from the device.
     */
    default String getSdkVersion() {
        return SDK_VERSION;
    }
}
