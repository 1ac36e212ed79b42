package com.assaabloy.mobilekeys.api.ble.profile;

/**
 * The version of the protocol a reader speaks, as its advertisement gives it.
 */
public final class CommunicationProfileVersion {

    private final int version;

    public CommunicationProfileVersion(int version) {
        this.version = version;
    }

    public int version() {
        return version;
    }

    @Override
    public boolean equals(Object other) {
        // Equal by version number alone, matching hashCode, so instances work as map keys and set
        // members.
        return other instanceof CommunicationProfileVersion && ((CommunicationProfileVersion) other).version == version;
    }

    @Override
    public int hashCode() {
        return version;
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
