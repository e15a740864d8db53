/*
 * Sets up a phone number form field from its ids, group and required flag through the base field.
 */
package com.lorvafen.airmobility.client.field;

/**
 * The Class PhoneNumberAirMobilityField.
 */
public abstract class PhoneNumberAirMobilityField extends AirMobilityField {
	
	public PhoneNumberAirMobilityField(long localId, long groupLocalId, String groupName, boolean required) {
		super(localId, groupLocalId, groupName, required);
	}
}
