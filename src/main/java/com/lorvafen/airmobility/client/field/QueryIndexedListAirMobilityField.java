/*
 * Constructs indexed list fields whose last two parent arguments are always true and null.
 */
package com.lorvafen.airmobility.client.field;

public abstract class QueryIndexedListAirMobilityField extends
		IndexedListAirMobilityField
{

	public QueryIndexedListAirMobilityField(long fieldId, long fieldGroupId,
			String sFormId)
	{
		super(fieldId, fieldGroupId, sFormId, true, null);
	}

	
}
