/*
 * Event holding a success flag and the BluetoothGattCharacteristic it refers to, both final and
 * set together in the constructor.
 */
package com.synono.bts.events;

import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicWriteEvent {

	private final boolean isSuccess;
	private final BluetoothGattCharacteristic bluetoothGattCharacteristic;

	public CharacteristicWriteEvent(boolean isSuccess,BluetoothGattCharacteristic bluetoothGattCharacteristic) {
		this.isSuccess = isSuccess;
		this.bluetoothGattCharacteristic = bluetoothGattCharacteristic;
	}

	public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
		return bluetoothGattCharacteristic;
	}
	
	/**
	 * Returns the flag exactly as given, since nothing here checks it against the characteristic.
	 */
	public boolean getIsSuccess() {
		return isSuccess;
	}
}
