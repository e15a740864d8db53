/*
 * Email field base; it only forwards id, parent group, prompt and required flag to the superclass.
 */
package com.lorvafen.airmobility.client.field;

public abstract class EmailAirMobilityField extends AirMobilityField
{
	public EmailAirMobilityField(long id, long parentGroupId, String prompt, boolean isRequired)
    {
    	super(id, parentGroupId, prompt, isRequired);
    }
}
