/*
 * Date field base that adds one abstract hook, which subclasses implement to set the stored value
 * to the current date.
 */
package com.lorvafen.airmobility.client.field;

public abstract class DateAirMobilityField extends AirMobilityField
{
	public DateAirMobilityField(long id, long parentGroupId, String prompt, boolean isRequired)
    {
    	super(id, parentGroupId, prompt, isRequired);
    }
    
    public abstract void setValueToCurrentDate();
}
