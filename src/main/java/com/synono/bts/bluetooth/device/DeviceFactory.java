package com.synono.bts.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.net.Uri;

import com.synono.bts.EquipmentInfo;
import com.synono.bts.database.BtsContentProvider;
import com.synono.bts.database.DevicesTable;

/**
 * DeviceFactory creates proper device instances.
 */
public class DeviceFactory {

    /**
     * Creates a new device from the given {@link BluetoothDevice} and the
     * manufacturer specific data of its scan record.
     *
     * @param bluetoothDevice The bluetooth device found.
     * @param scanRecord      The manufacturer specific data of the scan record.
     * @return a new device or null if the creation has not been successful.
     */
    public static KochBluetoothDevice create(BluetoothDevice bluetoothDevice, byte[] scanRecord) {
        // scanRecord must hold at least one byte, and an empty array throws. Its first byte is the
        // equipment id, sign-extended to a short, so 0x80 becomes -128. Only SOLAR_MAGIC yields a
        // device, a Dimmer; any other id gives null.
        KochBluetoothDevice kochBluetoothDevice = null;
        if (scanRecord != null) {
            if (EquipmentInfo.EquipmentID.fromShort(scanRecord[0]) != null) {
                EquipmentInfo equipmentInfo = EquipmentInfo.parse(scanRecord);
                switch (equipmentInfo.getId()) {
                    case SOLAR_MAGIC:
                        kochBluetoothDevice = new Dimmer(bluetoothDevice, equipmentInfo);
                        break;
                }
            }
        }

        return kochBluetoothDevice;
    }

    /**
     * Builds a device from the cursor's current row, so the caller must position the cursor first.
     * A missing column throws IllegalArgumentException from getColumnIndexOrThrow. A null cursor
     * gives null, and only SOLAR_MAGIC rows produce a Dimmer.
     */
    public static KochBluetoothDevice create(Cursor cursor) {
        KochBluetoothDevice kochBluetoothDevice = null;
        if (cursor != null) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(DevicesTable.Columns.ID.getName()));
            // The BTCS content uri with the row id appended, e.g. id 7 gives .../7.
            Uri uri = Uri.withAppendedPath(BtsContentProvider.CONTENT_URI_BTCS, Integer.toString(id));
            String address = cursor.getString(
                    cursor.getColumnIndexOrThrow(DevicesTable.Columns.ADDRESS.getName()));
            String name = cursor.getString(
                    cursor.getColumnIndexOrThrow(DevicesTable.Columns.NAME.getName()));
            int equipmentID = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DevicesTable.Columns.EQUIPMENT_ID.getName()));
            int equipmentVer = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DevicesTable.Columns.EQUIPMENT_VERSION.getName()));
            int fwVer = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DevicesTable.Columns.FW_VERSION.getName()));
            int temp = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DevicesTable.Columns.TEMP.getName()));
            int humidity = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DevicesTable.Columns.HUMIDITY.getName()));
            int pressure = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DevicesTable.Columns.PRESSURE.getName()));
            long lastAd = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DevicesTable.Columns.LAST_AD.getName()));
            int hasHeaterInt = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DevicesTable.Columns.HAS_HEATER.getName()));
            // Any nonzero stored value counts as true.
            boolean hasHeater = hasHeaterInt != 0;

            EquipmentInfo equipmentInfo = new EquipmentInfo();
            equipmentInfo.setId(EquipmentInfo.EquipmentID.fromShort((short) equipmentID));
            // The byte casts keep only the low eight bits, e.g. a stored 300 becomes 44.
            equipmentInfo.setVersion((byte) equipmentVer);
            equipmentInfo.setDimmerVersion((byte) fwVer);
            equipmentInfo.setTemperature(temp);
            equipmentInfo.setHumidity(humidity);
            equipmentInfo.setPressure(pressure);
            equipmentInfo.setLastAd(lastAd);
            equipmentInfo.setHasHeater(hasHeater);

            switch (equipmentInfo.getId()) {
                case SOLAR_MAGIC:
                    kochBluetoothDevice = new Dimmer(address, name, equipmentInfo, uri);
                    break;
            }
        }

        return kochBluetoothDevice;
    }
}
