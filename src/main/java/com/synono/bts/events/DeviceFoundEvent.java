/*
 * Event carrying a found KochBluetoothDevice together with the RSSI value the caller supplied,
 * each readable through its own getter.
 */
package com.synono.bts.events;

import com.synono.bts.bluetooth.device.KochBluetoothDevice;

public class DeviceFoundEvent {
	
	private KochBluetoothDevice mDevice;
	private int mRssi;
	
	public DeviceFoundEvent(KochBluetoothDevice device, int rssi) {
		mDevice=device;
		mRssi = rssi;
	}
	
	public KochBluetoothDevice getDevice(){
		return mDevice;
	}
	
	public int getRssi(){
		return mRssi;
	}	
}
