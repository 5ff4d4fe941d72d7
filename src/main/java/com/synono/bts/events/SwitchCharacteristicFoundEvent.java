/*
 * Event holding one address string, stored as the constructor receives it and returned by
 * getAddress.
 */
package com.synono.bts.events;

public class SwitchCharacteristicFoundEvent {
	
	private String address;

	public SwitchCharacteristicFoundEvent(String switchCharacteristicAddress) {
		address = switchCharacteristicAddress;
	}
	
	public String getAddress(){
		return address;
	}
}
