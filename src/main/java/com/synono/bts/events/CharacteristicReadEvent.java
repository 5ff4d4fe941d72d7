/*
 * Wraps a single BluetoothGattCharacteristic in a final field so it can be handed on as an event
 * and read back through the getter.
 */
package com.synono.bts.events;

import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicReadEvent {

	private final BluetoothGattCharacteristic mBluetoothGattCharacteristic;

	public CharacteristicReadEvent(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
		mBluetoothGattCharacteristic = bluetoothGattCharacteristic;
	}

	public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
		return mBluetoothGattCharacteristic;
	}
}
