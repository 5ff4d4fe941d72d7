/*
 * Holds a Bluetooth peripheral's identity (address, name, content URI and equipment info) and
 * parcels it so it can be passed between Android components, while subclasses supply the
 * characteristic list. Fields are written and read in a fixed order: address, name, URI, equipment
 * info. The platform BluetoothDevice is not parceled; it is looked up from the stored address the
 * first time it is asked for.
 */
package com.synono.bts.bluetooth.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.synono.bts.EquipmentInfo;
import com.synono.bts.bluetooth.Characteristic;

import java.util.List;
import java.util.UUID;

public abstract class KochBluetoothDevice<Characteristics extends Characteristic> implements Parcelable {
	/**
	 * Standard Bluetooth GATT Generic Access service and its Device Name characteristic.
	 */
	protected static final UUID GENERIC_ACCESS_SERVICE_UUID = UUID
			.fromString("00001800-0000-1000-8000-00805f9b34fb");
	protected static final UUID NAME_CHAR_UUID = UUID
			.fromString("00002A00-0000-1000-8000-00805f9b34fb");
	protected BluetoothDevice mBluetoothDevice = null;
	protected String mAddress = "";
	protected String mName = "";
	protected Uri mUri = null;
	protected EquipmentInfo mEquipmentInfo = new EquipmentInfo();

	public KochBluetoothDevice (BluetoothDevice device) {
		this(device, null);
	}

	public KochBluetoothDevice (BluetoothDevice device, EquipmentInfo equipmentInfo) {
		this(device.getAddress(), device.getName(), equipmentInfo, null);
	}

	public KochBluetoothDevice (String address, String name, EquipmentInfo equipmentInfo, Uri uri) {
		mAddress = address;
		mName = name;
		// A null argument becomes an empty EquipmentInfo, so getEquipmentId can always call into
		// mEquipmentInfo.
		mEquipmentInfo = (equipmentInfo == null) ? new EquipmentInfo() : equipmentInfo;
		mUri = uri;
	}

	public KochBluetoothDevice (Parcel source) {
		// Reads in exactly the order writeToParcel writes, so the two methods must change
		// together; mBluetoothDevice is left null and rebuilt on demand.
		mAddress = source.readString();
		mName = source.readString();
		mUri = source.readParcelable(Uri.class.getClassLoader());
		mEquipmentInfo = source.readParcelable(EquipmentInfo.class.getClassLoader());
	}

	public abstract List<Characteristics> getCharacteristics();
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAddress);
		dest.writeString(mName);
		dest.writeParcelable(mUri, flags);
		dest.writeParcelable(mEquipmentInfo, flags);
	}
	
	/**
	 * Matches devices by address string alone; compareDevice must be non-null.
	 */
	public boolean addressEquals(KochBluetoothDevice compareDevice) {
		return mAddress.equals(compareDevice.getAddress());
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public String getName() {
		return mName;
	}
	
	public Uri getUri() {
		return mUri;
	}
	
	public EquipmentInfo getEquipmentInfo() {
		return mEquipmentInfo;
	}

	public EquipmentInfo.EquipmentID getEquipmentId() {
		return mEquipmentInfo.getId();
	}

	public BluetoothDevice getBluetoothDevice() {
		// Resolves the device from the default adapter on first use and caches it for later calls.
		if (mBluetoothDevice == null) {
			mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
		}

		return mBluetoothDevice;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public void setUri(Uri uri) {
		mUri = uri;
	}
}
