/*
 * Carries a KochBluetoothDevice reference set at construction, and getDevice hands it back to
 * whoever receives the event.
 */
package com.synono.bts.events;

import com.synono.bts.bluetooth.device.KochBluetoothDevice;

public class DeviceSettingsChangedEvent {

	private KochBluetoothDevice mDevice;

	public DeviceSettingsChangedEvent(KochBluetoothDevice device) {
		mDevice = device;
	}

	public KochBluetoothDevice getDevice() {
		return mDevice;
	}
}
