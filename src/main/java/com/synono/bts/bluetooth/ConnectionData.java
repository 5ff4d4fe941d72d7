/*
 * Holds the state of one GATT connection: the BluetoothGatt handle, the typed device model, a
 * connection timestamp, a releasable flag and a map from the device's characteristic enum to the
 * GATT characteristics found for it. The map starts empty and is filled through setCharacteristic,
 * so getCharacteristic returns null for any key not yet set. ReleasableComparator orders a list of
 * these objects.
 */
package com.synono.bts.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.synono.bts.bluetooth.device.KochBluetoothDevice;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionData<Char extends Characteristic> {

    private BluetoothGatt mBluetoothGatt = null;
    private long mConnectionTime;
    private KochBluetoothDevice<Char> mKochBluetoothDevice = null;
    /**
     * Keys are enum constants, so each characteristic has at most one entry, and a second put
     * replaces the first.
     */
    private Map<Char, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>(6);
    private boolean mReleasable = false;

    public ConnectionData(BluetoothGatt gatt, KochBluetoothDevice<Char> kochBluetoothDevice, long connectionTime) {
        this.mBluetoothGatt = gatt;
        this.mKochBluetoothDevice = kochBluetoothDevice;
        this.mConnectionTime = connectionTime;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Reads the device from the GATT handle, so it needs a non-null gatt.
     */
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothGatt.getDevice();
    }

    /**
     * Lists every characteristic the device model declares, including those not yet resolved in
     * the map.
     */
    public List<Char> getCharacteristics() {
        return mKochBluetoothDevice.getCharacteristics();
    }

    public BluetoothGattCharacteristic getCharacteristic(Char characteristic) {
        return mCharacteristics.get(characteristic);
    }

    public void setCharacteristic(Char characteristic, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        mCharacteristics.put(characteristic, bluetoothGattCharacteristic);
    }

    public long getConnectionTime() {
        return mConnectionTime;
    }

    public void setConnectionTime(long connectionTime) {
        mConnectionTime = connectionTime;
    }

    public boolean isReleasable() {
        return mReleasable;
    }

    public void setReleasable(boolean releasable) {
        mReleasable = releasable;
    }

    /**
     * Orders releasable connections before non-releasable ones, then older connection times first.
     * For example, two non-releasable entries at 100 and 200 give -1. Equal times give 0.
     */
    public static class ReleasableComparator implements Comparator<ConnectionData> {

        @Override
        @SuppressWarnings("unchecked")
        public int compare(ConnectionData lhs, ConnectionData rhs) {
            int retVal;
            if (lhs.isReleasable() && !rhs.isReleasable()) {
                retVal = -1;
            } else if (!lhs.isReleasable() && rhs.isReleasable()) {
                retVal = 1;
            } else {
                long l = lhs.getConnectionTime() - rhs.getConnectionTime();
                // Reduces the long difference to -1, 0 or 1 instead of casting it to int, which
                // would drop its high bits.
                retVal = l < 0 ? -1 : (l > 0 ? 1 : 0);
            }

            return retVal;
        }
    }
}
