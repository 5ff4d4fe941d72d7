/*
 * Event describing one device's connection state, carrying the platform BluetoothDevice, its
 * BluetoothGatt handle, the app's KochBluetoothDevice and a ConnectionState value. All four fields
 * are final and set at construction; two helpers derive an address and a connected flag from them.
 */
package com.synono.bts.events;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.synono.bts.bluetooth.device.KochBluetoothDevice;

public class ConnectionStateChangeEvent {

	private final BluetoothDevice mBluetoothDevice;
	private final ConnectionState mConnectionState;
	private final BluetoothGatt gatt;
	private final KochBluetoothDevice kochBluetoothDevice;
	
	public ConnectionStateChangeEvent(ConnectionState newState_,
			BluetoothDevice bluetoothDevice , BluetoothGatt gatt_, KochBluetoothDevice kochBluetoothDevice_) {
		mConnectionState = newState_;
		mBluetoothDevice = bluetoothDevice;
		gatt = gatt_;
		kochBluetoothDevice = kochBluetoothDevice_;
	}

	public ConnectionState getConnectionState() {
		return mConnectionState;
	}

	public BluetoothDevice getBluetoothDevice() {
		return mBluetoothDevice;
	}

	public static enum ConnectionState {
		CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, SERVICE_DISCOVERED
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}
	
	public KochBluetoothDevice getKochBluetoothDevice() {
		return kochBluetoothDevice;
	}

	/**
	 * Reads the address from the stored device, so the event must have been built with a non-null
	 * BluetoothDevice.
	 */
	public String getDeviceAddress() {
		return mBluetoothDevice.getAddress();
	}

	public boolean isConnected() {
		// SERVICE_DISCOVERED also counts as connected, because GATT service discovery runs over a
		// live link; CONNECTING and DISCONNECTING return false.
		return mConnectionState.equals(ConnectionState.CONNECTED) || mConnectionState.equals(ConnectionState.SERVICE_DISCOVERED);
	}
}
