/*
 * Event that carries a single integer RSSI reading fixed at construction.
 */
package com.synono.bts.events;

public class RssiValueUpdateEvent {

	private int mRssi;

	public RssiValueUpdateEvent(int rssi) {
		mRssi = rssi;
	}

	public int getRssi() {
		return mRssi;
	}
}
