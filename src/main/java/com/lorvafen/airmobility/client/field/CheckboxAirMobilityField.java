/*
 * Checkbox field base that passes id, parent group, prompt and required flag up, then applies the
 * given default value.
 */
package com.lorvafen.airmobility.client.field;

public abstract class CheckboxAirMobilityField extends AirMobilityField
{
	public CheckboxAirMobilityField(long id, long parentGroupId, String prompt, boolean isRequired, String defaultValue)
    {
    	super(id, parentGroupId, prompt, isRequired);
    	setDefaultValue(defaultValue);
    }
}
