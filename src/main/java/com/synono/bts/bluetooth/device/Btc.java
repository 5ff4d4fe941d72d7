/*
 * Models a Btc device. It adds a channel type to the shared device fields, writes that type to a
 * Parcel after the superclass's fields, and declares three characteristics. The BtcCharacteristic
 * enum gives each characteristic's UUID, the services that may expose it and whether it should
 * notify.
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

public class Btc extends KochBluetoothDevice<Btc.BtcCharacteristic> {
    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<Btc> CREATOR = new Parcelable.Creator<Btc>() {
        public Btc createFromParcel(Parcel source) {
            return new Btc(source);
        }

        public Btc[] newArray(int size) {
            return new Btc[size];
        }
    };
    private static final UUID BTC_SERVICE_UUID = UUID.fromString("0000f040-0000-1000-8000-00805f9b34fb");
    private Type mType = Type.TWO_CHANNEL;

    public Btc(Parcel in) {
        super(in);
        // Read after super(in) to match writeToParcel, which writes the type id after the
        // superclass's fields. Changing the order on either side would misread the parcel.
        mType = Type.fromInt(in.readInt());
    }

    public Btc(String address, String name, EquipmentInfo equipmentInfo, Type type, Uri id) {
        super(address, name, equipmentInfo, id);
        mType = type;
    }

    public Btc(BluetoothDevice bluetoothDevice) {
        this(bluetoothDevice, null);
    }

    public Btc(BluetoothDevice bluetoothDevice, EquipmentInfo equipmentInfo) {
        this(bluetoothDevice.getAddress(), bluetoothDevice.getName(), equipmentInfo, null);
    }

    public Btc(String address, String name, EquipmentInfo equipmentInfo, Uri id) {
        // A device built without an explicit type defaults to TWO_CHANNEL.
        this(address, name, equipmentInfo, Type.TWO_CHANNEL, id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mType.getId());
    }

    public Type getType() {
        return mType;
    }

    public int getFwVersion() {
        // Masks the value to its low eight bits, so a stored value of -1 reads as 255.
        return mEquipmentInfo.getDimmerVersion() & 0xFF;
    }

    @Override
    public List<BtcCharacteristic> getCharacteristics() {
        return Arrays.asList(BtcCharacteristic.values());
    }

    public void setType(Type type) {
        mType = type;
    }

    public enum Type {
        TWO_CHANNEL(1),
        FOUR_CHANNEL(2);

        private int mId;

        private Type(int id) {
            this.mId = id;
        }

        /**
         * Only 2 maps to FOUR_CHANNEL. 1 and any unknown id, such as 0 or 7, give TWO_CHANNEL.
         */
        public static Type fromInt(int type) {
            Type retType;
            switch (type) {
                case 2:
                    retType = FOUR_CHANNEL;
                    break;
                default:
                    retType = TWO_CHANNEL;
                    break;
            }

            return retType;
        }

        public int getId() {
            return mId;
        }
    }

    public enum BtcCharacteristic implements Characteristic {
        NAME(NAME_CHAR_UUID),
        /**
         * Uses the service UUID as its own characteristic UUID.
         */
        DATA(BTC_SERVICE_UUID),
        CMD(UUID.fromString("00000002-0000-1000-8000-00805f9b34fb"));

        private UUID mUUID;

        BtcCharacteristic(UUID uuid) {
            mUUID = uuid;
        }

        /**
         * Searches the constants in order and returns null when no UUID matches.
         */
        public static BtcCharacteristic fromUUID(UUID uuid) {
            for (BtcCharacteristic type : values()) {
                if (type.getUUID().equals(uuid)) {
                    return type;
                }
            }

            return null;
        }

        public UUID getUUID() {
            return mUUID;
        }

        /**
         * NAME gives two entries, the generic access service and then the Btc service. DATA and
         * CMD give only the Btc service. A new list is built on each call.
         */
        public List<UUID> getServiceUUIDS() {
            List<UUID> uuids = new ArrayList<>();
            if (mUUID.equals(NAME_CHAR_UUID)) {
                uuids.add(GENERIC_ACCESS_SERVICE_UUID);
            }
            uuids.add(BTC_SERVICE_UUID);

            return uuids;
        }

        /**
         * Every characteristic except NAME is set up for notifications.
         */
        public boolean shouldNotify() {
            return !mUUID.equals(NAME_CHAR_UUID);
        }
    }
}
