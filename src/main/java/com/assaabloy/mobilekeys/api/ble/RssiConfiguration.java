package com.assaabloy.mobilekeys.api.ble;

/**
 * RSSI configuration contains the RSSI values for Proximity, Motion and Seamless opening types and an Application
 * Specific one.
 */
public class RssiConfiguration {

    /**
     * These are dBm thresholds: a reader is in range for a type when its smoothed RSSI is at least
     * the value. Higher values, closer to 0, need a nearer reader.
     */
    private final int proximity;
    private final int motion;
    private final int seamless;
    private final int applicationSpecific;

    /**
     * @param proximity           RSSI value for Proximity opening type
     * @param motion              RSSI value for Motion opening types
     * @param seamless            RSSI value for Seamless opening types
     * @param applicationSpecific RSSI value for Application Specific opening types
     */
    public RssiConfiguration(int proximity, int motion, int seamless, int applicationSpecific) {
        // The values are not ordered or validated, so any relation between the four thresholds
        // comes from the caller.
        this.proximity = proximity;
        this.motion = motion;
        this.seamless = seamless;
        this.applicationSpecific = applicationSpecific;
    }

    /**
     * @return The RSSI value for Proximity opening type
     */
    public int proximity() {
        return proximity;
    }

    /**
     * @return The RSSI value for Motion opening type
     */
    public int motion() {
        return motion;
    }

    /**
     * @return The RSSI value for Seamless opening type
     */
    public int seamless() {
        return seamless;
    }

    /**
     * @return The RSSI value for Application Specific opening type
     */
    public int applicationSpecific() {
        return applicationSpecific;
    }

    @Override
    public String toString() {
        return "RssiConfiguration{" +
                "proximity=" + proximity +
                ", motion=" + motion +
                ", seamless=" + seamless +
                ", applicationSpecific=" + applicationSpecific +
                '}';
    }
}
