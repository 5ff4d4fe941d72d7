/*
 * Value object pairing a platform BluetoothDevice with a BluetoothGattCharacteristic. Both final
 * fields are fixed together at construction and exposed unchanged through getters to whatever code
 * receives the event.
 */
package com.synono.bts.events;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicChangedEvent {

	private final BluetoothDevice mBluetoothDevice;
	private final BluetoothGattCharacteristic mBluetoothGattCharacteristic;

	public CharacteristicChangedEvent(final BluetoothDevice bluetoothDevice,
									  final BluetoothGattCharacteristic bluetoothGattCharacteristic) {
		mBluetoothDevice = bluetoothDevice;
		mBluetoothGattCharacteristic = bluetoothGattCharacteristic;
	}

	public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
		return mBluetoothGattCharacteristic;
	}

	public BluetoothDevice getBluetoothDevice() {
		return mBluetoothDevice;
	}
}
