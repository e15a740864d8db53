/*
 * Text field whose default value is read and written straight through the inherited
 * m_sDefaultValue, replacing the parent's accessors.
 */
package com.lorvafen.airmobility.client.field;

public abstract class TextAirMobilityField extends AirMobilityField
{

	public TextAirMobilityField(long fieldId, long fieldGroupId,
			String sFormId, boolean isHidden, String sDefaultValue, int maxLength)
	{
		super(fieldId, fieldGroupId, sFormId, isHidden);
        // Goes through the override below, so the constructor argument lands in m_sDefaultValue.
        setDefaultValue(sDefaultValue);
	}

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
