/*
 * Device type built from a platform device or from stored fields; it exposes no characteristics,
 * because getCharacteristics returns null, so callers must allow for null.
 */
package com.synono.bts.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.net.Uri;

import com.synono.bts.EquipmentInfo;

import java.util.List;

public class Rc extends KochBluetoothDevice {
	public Rc(BluetoothDevice device, EquipmentInfo equipmentInfo) {
		super(device, equipmentInfo);
	}

	public Rc(String address, String name, EquipmentInfo equipmentInfo, Uri uri) {
		super(address, name, equipmentInfo, uri);
	}

	@Override
	public List getCharacteristics() {
		return null;
	}
}
