/*
 * Yes/no field base that passes ids and the hidden flag to the parent and records the given
 * default value.
 */
package com.lorvafen.airmobility.client.field;

public abstract class YesNoAirMobilityField extends AirMobilityField
{

	public YesNoAirMobilityField(long fieldId, long fieldGroupId, String sFormId, boolean isHidden, String sDefaultValue)
	{
		super(fieldId, fieldGroupId, sFormId, isHidden);
        setDefaultValue(sDefaultValue);
	}
	
	
	
	
}
