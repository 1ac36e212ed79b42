package com.assaabloy.mobilekeys.api.ble;

/**
 * How readily a reader counts as near: the dB added to its measured signal.
 */
public enum RssiSensitivity {
    /**
     * Added to the measured signal: HIGH turns -75 into -70, and LOW turns it into -80.
     */
    LOW(-5), NORMAL(0), HIGH(5);

    private final int offset;

    RssiSensitivity(int offset) {
        this.offset = offset;
    }

    public int offset() {
        return offset;
    }
}
