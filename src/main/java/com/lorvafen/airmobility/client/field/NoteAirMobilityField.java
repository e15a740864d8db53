/*
 * Sets up a form field from its ids, group and required flag, and stores the given default value.
 */
package com.lorvafen.airmobility.client.field;

/**
 * The Class NoteAirMobilityField.
 */
public abstract class NoteAirMobilityField extends AirMobilityField {

	public NoteAirMobilityField(long localId, long groupLocalId, String groupName, boolean required, String defaultValue) {
		super(localId, groupLocalId, groupName, required);
		setDefaultValue(defaultValue);
	}


}
