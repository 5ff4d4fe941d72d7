/*
 * Event object that carries one KochBluetoothDevice reference, set in the constructor and read
 * back through getDevice.
 */
package com.synono.bts.events;

import com.synono.bts.bluetooth.device.KochBluetoothDevice;

public class AvailableDeviceSelectedEvent {

	private KochBluetoothDevice mDevice;

	public AvailableDeviceSelectedEvent(KochBluetoothDevice device) {
		mDevice = device;
	}

	public KochBluetoothDevice getDevice() {
		return mDevice;
	}
}
