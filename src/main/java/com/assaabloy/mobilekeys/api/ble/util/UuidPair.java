package com.assaabloy.mobilekeys.api.ble.util;

import java.util.UUID;

/**
 * The GATT service of a lock and the characteristic its reader talks through.
 */
public class UuidPair {

    /**
     * The constructor checks neither UUID, so either may be null.
     */
    public final UUID serviceUuid;
    public final UUID characteristicUuid;

    public UuidPair(UUID serviceUuid, UUID characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }
}
