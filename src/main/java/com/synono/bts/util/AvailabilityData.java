/*
 * Holds one snapshot of a device's advertised state (discovery time, connection flag, RSSI,
 * temperature, humidity, pressure, paringByte, last advertisement value and the heater and dimmer
 * off masks) and carries it across Android Parcel boundaries. writeToParcel and the Parcel
 * constructor must handle the fields in the same order and with the same widths, because a Parcel
 * is read back in sequence without field names.
 */
package com.synono.bts.util;

import android.os.Parcel;
import android.os.Parcelable;

public class AvailabilityData implements Parcelable
{
	private long discoveryTime;
	private boolean isConnected;
	private int mRssi;

	private int temp;
	private int humidity;
	private int pressure;

	private byte paringByte;

	private long lastAd;
	private byte heaterOffMask;
	private byte dimmerOffMask;
	
	private boolean hasHeater;

	
	public AvailabilityData(long discoveryTime, int rssi, boolean isConnected
		, int temp, int humidity, int pressure, byte paringByte, long lastAd, byte heaterOffMask, byte dimmerOffMask, boolean hasHeater) 
	{
		this.discoveryTime = discoveryTime;
		this.isConnected = isConnected;
		this.mRssi = rssi;		
		this.temp = temp;
		this.humidity = humidity;
		this.pressure = pressure;
		this.paringByte = paringByte;
		this.lastAd = lastAd;
		this.heaterOffMask = heaterOffMask;
		this.dimmerOffMask = dimmerOffMask;
		this.hasHeater = hasHeater;
	}

	public AvailabilityData(Parcel in) {
		this.discoveryTime = in.readLong();
		// isConnected is stored as an int but hasHeater as a byte. Each read must use the width
		// its write used, or every later field shifts.
		this.isConnected = in.readInt() == 1;
		this.mRssi = in.readInt();
		this.temp = in.readInt();
		this.humidity = in.readInt();
		this.pressure = in.readInt();
		this.paringByte = in.readByte();
		this.lastAd = in.readLong();
		this.heaterOffMask = in.readByte();
		this.dimmerOffMask = in.readByte();
		this.hasHeater = in.readByte() == 1;
	}

	public int getRssi() {
		return mRssi;
	}

	public byte getParingByte()
	{
		return paringByte;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getLastAd() {
		return lastAd;
	}

	public byte getHeaterOffMask() {
		return heaterOffMask;
	}

	public byte getLightOffMask() {
		return dimmerOffMask;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(discoveryTime);
		dest.writeInt(isConnected ? 1 : 0);
		dest.writeInt(mRssi);
		dest.writeInt(temp);
		dest.writeInt(humidity);
		dest.writeInt(pressure);
		dest.writeByte(paringByte);
		dest.writeLong(lastAd);
		dest.writeByte(heaterOffMask);
		dest.writeByte(dimmerOffMask);
		dest.writeByte((byte) (hasHeater ? 1 : 0));
	}

	/**
	 * Parcelable requires this static field to be named CREATOR so the framework can rebuild
	 * instances through the Parcel constructor.
	 */
	public static final Creator<AvailabilityData> CREATOR = new Creator<AvailabilityData>() {
		@Override
		public AvailabilityData createFromParcel(Parcel in) {
			return new AvailabilityData(in);
		}

		@Override
		public AvailabilityData[] newArray(int size) {
			return new AvailabilityData[size];
		}
	};
}
