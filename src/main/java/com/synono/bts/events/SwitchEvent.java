/*
 * Event pairing a KochBluetoothDevice with a boolean start flag, both fixed at construction and
 * read through their getters.
 */
package com.synono.bts.events;

import com.synono.bts.bluetooth.device.KochBluetoothDevice;

public class SwitchEvent {
	private boolean isStart;
	private KochBluetoothDevice mDevice;
	
	public SwitchEvent(KochBluetoothDevice device, boolean start) {
		mDevice=device;
		isStart = start;
	}
	
	public KochBluetoothDevice getDevice(){
		return mDevice;
	}
	
	public boolean getIsStart() {
		return isStart;
	}
}
