/*
 * Event that records a KochBluetoothDevice in a private field set by its constructor.
 */
package com.synono.bts.events;

import com.synono.bts.bluetooth.device.KochBluetoothDevice;

public class NewDeviceAddedEvent {

	private KochBluetoothDevice mDevice;

	public NewDeviceAddedEvent(KochBluetoothDevice device) {
		mDevice = device;
	}
}
