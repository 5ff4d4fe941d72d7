package com.synono.bts.bluetooth;

import java.util.List;
import java.util.UUID;

/**
 * Generic interface for bluetooth characteristics.
 */
public interface Characteristic {

    /**
     * Get the characteristics uuid.
     *
     * @return the uuid to get the characteristic from.
     */
    UUID getUUID();

    /**
     * Get a list of services that expose this characteristic.
     * It is possible that the same characteristic is used by different services.
     *
     * @return the list of service UUIDs that expose the characteristic
     */
    List<UUID> getServiceUUIDS();

    /**
     * Whether the characteristic should provide notifications on value changes or not.
     *
     * @return true if the application should get notifications from the characteristic.
     */
    boolean shouldNotify();
}
