/*
 * Models the dimmer device that DeviceFactory builds for SOLAR_MAGIC equipment. It has five
 * characteristics and a Version decoded from the equipment info's dimmer version. It adds no
 * fields of its own, so its Parcel form is the superclass's alone. DimmerCharacteristic lists
 * every dimmer and Btc service UUID that may expose each characteristic, so one lookup covers all
 * service variants.
 */
package com.synono.bts.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.synono.bts.EquipmentInfo;
import com.synono.bts.bluetooth.Characteristic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Dimmer extends KochBluetoothDevice<Dimmer.DimmerCharacteristic> {
    public static final Parcelable.Creator<Dimmer> CREATOR = new Parcelable.Creator<Dimmer>() {
        public Dimmer createFromParcel(Parcel source) {
            return new Dimmer(source);
        }

        public Dimmer[] newArray(int size) {
            return new Dimmer[size];
        }
    };
    /**
     * Nine service UUIDs follow. getServiceUUIDS returns all of them in a fixed order: the single
     * variants first, then duo, RGB and Btc.
     */
    private static final UUID SINGLE_DIMMER_SERVICE_UUID =
            UUID.fromString("0000f008-0000-1000-8000-00805f9b34fb");
    private static final UUID RGB_DIMMER_SERVICE_UUID =
            UUID.fromString("0000f018-0000-1000-8000-00805f9b34fb");
    private static final UUID DUO_DIMMER_SERVICE_UUID =
            UUID.fromString("0000f010-0000-1000-8000-00805f9b34fb");
    private static final UUID BTC_SERVICE_UUID =
            UUID.fromString("0000f040-0000-1000-8000-00805f9b34fb");
    private static final UUID SINGLE_DIMMER_SERVICE_UUID_2 =
            UUID.fromString("0000f009-0000-1000-8000-00805f9b34fb");
    private static final UUID SINGLE_DIMMER_SERVICE_UUID_3 =
            UUID.fromString("0000f00a-0000-1000-8000-00805f9b34fb");
    private static final UUID SINGLE_DIMMER_SERVICE_UUID_4 =
            UUID.fromString("0000f00b-0000-1000-8000-00805f9b34fb");
    private static final UUID DUO_DIMMER_SERVICE_UUID_2 =
            UUID.fromString("0000f011-0000-1000-8000-00805f9b34fb");
    private static final UUID RGB_DIMMER_SERVICE_UUID_2 =
            UUID.fromString("0000f019-0000-1000-8000-00805f9b34fb");

    public Dimmer(BluetoothDevice device, EquipmentInfo equipmentInfo) {
        // Takes the address and name from the scanned device and leaves the content URI null.
        // DeviceFactory's cursor path supplies a URI built from the stored row id instead.
        this(device.getAddress(), device.getName(), equipmentInfo, null);
    }

    public Dimmer(String address, String name, EquipmentInfo equipmentInfo, Uri id) {
        super(address, name, equipmentInfo, id);
    }

    public Dimmer(Parcel in) {
        super(in);
    }

    /**
     * For example, a dimmer version of 3 gives RGB and 2 gives COLOR_TEMP.
     */
    public Version getVersion() {
        return Version.fromInt(mEquipmentInfo.getDimmerVersion());
    }

    @Override
    public List<DimmerCharacteristic> getCharacteristics() {
        return Arrays.asList(DimmerCharacteristic.values());
    }

    public enum DimmerCharacteristic implements Characteristic {
        NAME(NAME_CHAR_UUID),
        /**
         * Uses the generic access service UUID as its characteristic UUID.
         */
        GENERIC_ACCESS(GENERIC_ACCESS_SERVICE_UUID),
        SETTINGS(UUID.fromString("00000001-0000-1000-8000-00805f9b34fb")),
        FOUR_CHANNEL_SETTINGS(UUID.fromString("0000e000-0000-1000-8000-00805f9b34fb")),
        DEFAULT_CHAR(UUID.fromString("00000002-0000-1000-8000-00805f9b34fb"));

        private UUID mUUID;

        DimmerCharacteristic(UUID uuid) {
            mUUID = uuid;
        }

        /**
         * Returns the first constant whose UUID equals the argument, or null. The constants have
         * distinct UUIDs, so the search order does not change the result.
         */
        public static DimmerCharacteristic fromUUID(UUID uuid) {
            for (DimmerCharacteristic type : values()) {
                if (type.getUUID().equals(uuid)) {
                    return type;
                }
            }

            return null;
        }

        @Override
        public UUID getUUID() {
            return mUUID;
        }

        /**
         * Builds a new list on each call. NAME gets ten entries with the generic access service
         * first, and every other constant gets nine.
         */
        public List<UUID> getServiceUUIDS() {
            List<UUID> uuids = new ArrayList<>();
            if (mUUID.equals(NAME_CHAR_UUID)) {
                uuids.add(GENERIC_ACCESS_SERVICE_UUID);
            }
            uuids.add(SINGLE_DIMMER_SERVICE_UUID);
            uuids.add(SINGLE_DIMMER_SERVICE_UUID_2);
            uuids.add(SINGLE_DIMMER_SERVICE_UUID_3);
            uuids.add(SINGLE_DIMMER_SERVICE_UUID_4);
            uuids.add(DUO_DIMMER_SERVICE_UUID);
            uuids.add(DUO_DIMMER_SERVICE_UUID_2);
            uuids.add(RGB_DIMMER_SERVICE_UUID);
            uuids.add(RGB_DIMMER_SERVICE_UUID_2);
            uuids.add(BTC_SERVICE_UUID);

            return uuids;
        }

        /**
         * NAME is the only constant not set up for notifications.
         */
        public boolean shouldNotify() {
            return !mUUID.equals(NAME_CHAR_UUID);
        }
    }

    public enum Version {
        SIMPLE(1),
        COLOR_TEMP(2),
        RGB(3),
        FOUR_CHANNEL(4),
        D_FOUR_CHANNEL(10);

        private byte mVersion;

        Version(int version) {
            // Every defined id fits in a signed byte, so the cast leaves it unchanged.
            mVersion = (byte) version;
        }

        /**
         * Lookup is by the stored id: 1 gives SIMPLE, 4 gives FOUR_CHANNEL and 10 gives
         * D_FOUR_CHANNEL. Any other value gives SIMPLE.
         */
        public static Version fromInt(int version) {
            for (Version candidate : Version.values()) {
                if (candidate.getId() == version) {
                    return candidate;
                }
            }
            return SIMPLE;
        }

        public int getId() {
            // Masks the value to the range 0 to 255, so getId is never negative. A negative dimmer
            // version passed to fromInt therefore never matches and falls back to SIMPLE.
            return mVersion & 0xFF;
        }
    }
}
