package com.assaabloy.mobilekeys.api.ble;

/**
 * A Bluetooth device seen by the scan: its name and address.
 */
public class Device {

    /**
     * Not final: a subclass may replace the name, while the address stays fixed.
     */
    private String name;
    private final String address;

    public Device(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String address() {
        return address;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }
}
