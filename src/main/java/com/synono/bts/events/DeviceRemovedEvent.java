/*
 * Event that wraps one KochBluetoothDevice reference, assigned in the constructor and returned by
 * getDevice.
 */
package com.synono.bts.events;

import com.synono.bts.bluetooth.device.KochBluetoothDevice;

public class DeviceRemovedEvent {

	private KochBluetoothDevice mDevice;

	public DeviceRemovedEvent(KochBluetoothDevice device) {
		mDevice = device;
	}

	public KochBluetoothDevice getDevice() {
		return mDevice;
	}
}
