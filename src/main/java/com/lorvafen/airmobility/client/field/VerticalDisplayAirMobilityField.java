/*
 * Display-only field that is never required, resets to its default whenever data changes, and uses
 * one column unless its format attribute is exactly 2-column.
 */
package com.lorvafen.airmobility.client.field;

public abstract class VerticalDisplayAirMobilityField extends AirMobilityField
{

	public VerticalDisplayAirMobilityField(long fieldId, long fieldGroupId,
			String sFormId, String sDefaultValue)
	{
		super(fieldId, fieldGroupId, sFormId, false);
        setDefaultValue(sDefaultValue);
	}

	@Override
    public void initialize()
	{
		super.initialize();
		// Handle the format attribute
		String sFormat = this.getAttribute("format");
		
		// Check for 2-column
		if(sFormat!=null && sFormat.equals("2-column"))
		{
			// A missing or different format, even with other letter case, leaves the initial value
			// of 1.
			m_Columns=2;
		}
	}
	
	@Override
    public void updateForChangedData()
    {
        setValueToDefault();
    }

	@Override
	public void checkForRequired()
	{
		m_isRequired=false;
	}

	protected int m_Columns=1;
	
	@Override
    public String getDefaultValue()
    {
            return m_sDefaultValue;
    }
	
	@Override
    public void setDefaultValue(String sDefaultValue)
    {
		m_sDefaultValue=sDefaultValue;
    }

	
	
	
}
