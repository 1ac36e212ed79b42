package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothDevice;

import app.crypto.GattSessionConfig;

/**
 * The parameters used to configure the connection with a Reader over BLE.
 */
public class ReaderConnectionParams implements GattSessionConfig {

    /**
     * The default maximum number of milliseconds between commands within the same BLE session.
     * @see #getIdleTimeout
     */
    public static final int DEFAULT_SESSION_IDLE_TIMEOUT = 2000;
    /**
     * The default connection timeout in milliseconds.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    public static final int DEFAULT_DISCONNECTION_TIMEOUT = 1000;
    /**
     * The default maximum number of milliseconds to wait for a command to be responded before considering the command failed.
     */
    public static final int DEFAULT_APDU_TIMER_TIMEOUT = 500;
    public static final int DEFAULT_APDU_FRAGMENT_TIMER_TIMEOUT = 100;
    /**
     * The default is an empty payload, and this one array is shared by every instance that keeps
     * the default.
     */
    public static final byte[] DEFAULT_EOT_PAYLOAD = new byte[0];

    private int sessionIdleTimeout = DEFAULT_SESSION_IDLE_TIMEOUT;
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int disconnectionTimeout = DEFAULT_DISCONNECTION_TIMEOUT;
    private int apduTimeout = DEFAULT_APDU_TIMER_TIMEOUT;
    private int apduFragmentTimeout = DEFAULT_APDU_FRAGMENT_TIMER_TIMEOUT;
    /**
     * The default of 1 lies inside the range that setConnectionPriority enforces.
     */
    private int connectionPriority = 1;
    private byte[] eotPayload = DEFAULT_EOT_PAYLOAD;
    private boolean negotiateMtu = false;
    private int physicalFlags = BluetoothDevice.PHY_LE_1M_MASK;
    private int transportFlags = BluetoothDevice.TRANSPORT_LE;
    private boolean autoConnect = false;

    /**
     * The maximum number of milliseconds between commands within the same BLE session.
     *
     * @return the idle timeout
     */
    public int getIdleTimeout() {
        return sessionIdleTimeout;
    }

    /**
     * No range check is made here, unlike setConnectionPriority.
     */
    public void setIdleTimeout(int idleTimeout) {
        this.sessionIdleTimeout = idleTimeout;
    }

    /**
     * @return The connection timeout in milliseconds
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @param connectionTimeout The connection timeout in milliseconds
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * @return The disconnection timeout in milliseconds
     */
    public int getDisconnectionTimeout() {
        return disconnectionTimeout;
    }

    /**
     * @param disconnectionTimeout The disconnection timeout in milliseconds
     */
    public void setDisconnectionTimeout(int disconnectionTimeout) {
        this.disconnectionTimeout = disconnectionTimeout;
    }

    /**
     * @return The APDU timeout in milliseconds
     */
    public int getApduTimeout() {
        return apduTimeout;
    }

    /**
     * @param apduTimeout The APDU timeout in milliseconds
     */
    public void setApduTimeout(int apduTimeout) {
        this.apduTimeout = apduTimeout;
    }

    /**
     * @return The APDU Fragment timeout in milliseconds
     */
    public int getApduFragmentTimeout() {
        return apduFragmentTimeout;
    }

    /**
     * @param apduFragmentTimeout, The APDU Fragment timeout in milliseconds
     */
    public void setApduFragmentTimeout(int apduFragmentTimeout) {
        this.apduFragmentTimeout = apduFragmentTimeout;
    }

    /**
     * @return true if the MTU should be negotiated or not.
     */
    public boolean shouldNegotiateMtu() {
        return this.negotiateMtu;
    }

    /**
     * @param negotiateMtu true if the MTU should be negotiated, otherwise false.
     */
    public void setNegotiateMtu(boolean negotiateMtu) {
        this.negotiateMtu = negotiateMtu;
    }

    /**
     * The connection priority requested at the time of opening a connection.
     *
     * @return the configured connection priority
     */
    public int getConnectionPriority() {
        return connectionPriority;
    }

    /**
     *
     * @param connectionPriority The requested connection priority at connect, from -1 to 2.
     * @throws java.lang.IllegalArgumentException Thrown if an illegal value is set
     */
    public void setConnectionPriority(int connectionPriority) {
        // Accepts only -1 to 2 inclusive. Anything else throws, and the previous value is kept.
        if (connectionPriority < -1 || connectionPriority > 2) {
            throw new IllegalArgumentException("connectionPriority is not within valid range");
        }
        this.connectionPriority = connectionPriority;
    }

    /**
     * @return The payload to send in the EOT frame.
     */
    public byte[] getEotPayload() {
        // Returns the stored array itself, so changing it changes this configuration.
        return eotPayload;
    }

    @Override
    public boolean autoConnect() {
        return this.autoConnect;
    }

    /**
     * Package-private, so only code in this package can change autoConnect, physicalFlags or
     * transportFlags.
     */
    void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    @Override
    public int transportFlags() {
        return this.transportFlags;
    }

    void setTransportFlags(int transportFlags) {
        this.transportFlags = transportFlags;
    }

    @Override
    public int physicalFlags() {
        return this.physicalFlags;
    }

    void setPhysicalFlags(int phyOptions) {
        this.physicalFlags = phyOptions;
    }

    /**
     * @param eotPayload The payload to send in the EOT frame.
     */
    public void setEotPayload(byte[] eotPayload) {
        // Stores the caller's array without copying it, and null is not rejected.
        this.eotPayload = eotPayload;
    }
}
