/*
 * Grid view field that is always optional and keeps a template XML string next to a plain default
 * value. parseFieldData takes the outer XML of the Default/Template child node when one exists,
 * and setGridTemplate can replace it directly.
 */
package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.xml.Node;

public abstract class GridViewAirMobilityField extends AirMobilityField
{
	protected String m_TemplateXML;
	
	public GridViewAirMobilityField(long id, long parentGroupId, String prompt, String defaultValue)
    {
    	super(id, parentGroupId, prompt, false); // Grid view fields are always optional.
    	setDefaultValue(defaultValue);
    }
    
    @Override
    public void parseFieldData(Node fieldNode)
    {
    	// Field data can contain form template XML...
    	try
    	{
    		Node defaultNode = fieldNode.findChildNode("Default/Template");
    		if (defaultNode != null)
    			m_TemplateXML = defaultNode.getOuterXML();
    	}
    	catch (Exception e)
    	{}
    }
    
    @Override
    public void checkForRequired()
    {
    	// Forces the field to optional whatever the form data says.
    	m_isRequired = false;
	}

    @Override
	public String getDefaultValue()
    {
		return m_sDefaultValue;
	}
    
    @Override
    public void setDefaultValue(String value)
    {
    	m_sDefaultValue = value;
    }

    public void setGridTemplate(String aXml)
    {
    	m_TemplateXML = aXml;
    }
}
