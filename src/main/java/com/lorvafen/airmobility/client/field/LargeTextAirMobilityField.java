/*
 * Abstract base for large text fields; the constructor passes location, prompt and required flag
 * up, then stores the default value.
 */
package com.lorvafen.airmobility.client.field;

public abstract class LargeTextAirMobilityField extends AirMobilityField
{
	
	public LargeTextAirMobilityField(long sectionSequenceId, long sequenceNumber, String prompt, boolean isRequired, String defaultValue)
	{
		super (sectionSequenceId, sequenceNumber, prompt, isRequired);
		
		this.setDefaultValue(defaultValue);
	}

}
