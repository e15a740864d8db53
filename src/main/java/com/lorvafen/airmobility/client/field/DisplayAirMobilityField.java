package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public abstract class DisplayAirMobilityField extends AirMobilityField
{
	protected boolean m_isQueryMode = false;
	protected String  m_sDefaultValueKey;
	protected String  m_sCurrentValueKey;
	protected Hashtable m_valueTable = new Hashtable();
	protected String m_sQueryUrl;
	protected String m_sQueryCommand;
	protected String m_sKeyQueryParam; 
	protected String m_sDisplayType;
	
/*
	<Display FieldId='{8315C193-1224-43D6-B6BA-30C2E98D3E10}' ParentGroupId='{237EF859-8A80-4A44-BECB-3C627F031EBD}' Name='Company Display Section'>
	    <Default> <![CDATA[Company Department]]></Default>
	</Display>
 */
	public DisplayAirMobilityField(long id, long parentGroupId, String prompt, String defaultValue)
    {
    	super(id, parentGroupId, prompt, false); // Display fields are always optional.
    	setDefaultValue(defaultValue);
    }
    
    @Override
    public void initialize()
    {
    	super.initialize();
    	
    	m_sDisplayType = getAttribute("displayType");
    	if (StringUtils.isEmpty(m_sDisplayType))
    		m_sDisplayType = "text";
    	
    	String value = getAttribute("queryUrl");
    	if (!StringUtils.isEmpty(value))
    	{
    		m_isQueryMode = true;
    		m_sQueryUrl = value;
    		m_sQueryCommand = getAttribute("queryCommand"); 
    		
    		value = getAttribute("keyQueryParameter");
    		if (!StringUtils.isEmpty(value))
    			m_sKeyQueryParam = value;
    	}
    }
    
    @Override
    public Vector getAdditionalActions()
    {
    	Vector actions = null;
    	
    	if (!StringUtils.isEmpty(m_sQueryCommand))
    	{
       		actions = new Vector();
    		actions.addElement(new String[]{"performQuery", m_sQueryCommand, null});
    	}
    	return actions;
    }
    
	/**
	 * The first key added becomes both the default and the current key.
	 */
	public void addKeyedValue(String key, String value)
    {
    	if (m_valueTable.isEmpty())
    	{
    		m_sDefaultValueKey = key;
    		m_sCurrentValueKey = key;
    	}
    	m_valueTable.put(key, value);
    }
    
	public void selectKeyedValue(String key)
    {
    	// Selecting the current key again does nothing. A key with no value in the table falls
    	// back to the default value.
    	if (StringUtils.isEmpty(m_sCurrentValueKey) || !key.equals(m_sCurrentValueKey))
    	{
    		m_sCurrentValueKey = key;
    		String value = (String)m_valueTable.get(key);
    		if (value != null)
    			setValue(value);
    		else
    			setValueToDefault();
    	}
    }

    public Hashtable getValueTable()
    {
    	return m_valueTable;
    }
    
    /**
     * The table is replaced as given; the default and current keys are left unchanged.
     */
    public void setValueTable(Hashtable pairs)
    {
    	m_valueTable = pairs;
    }

	public String getCurrentValueKey()
    {
    	return m_sCurrentValueKey;
    }
    
    @Override
    public void checkForRequired()
    {
    	// Display fields are never required, whatever the template says.
    	m_isRequired = false;
    }
    
    @Override
	public String getValue()
    {
		// Display fields contribute no value to the form.
		return "";
	}
	
	/// <summary>
	/// Called whenever a the form data in one or more fields on the form change and enables the field take the form's filler data and 
	/// make changes to the field state (Enabled, Visible, etc).
	/// </summary>
	/// <remarks>
	/// For this field type it selects the current value based on the value in the field specified by the selectOnValue attribute. We do not restore defaults
	/// though.
	/// </remarks>
    @Override
    public void updateForChangedData()
    {
    	super.updateForChangedData();

    	// selectOnValue names another field whose value is used as the key. An empty value there
    	// keeps the current selection.
    	String value = getAttribute("selectOnValue"); 
    	if (!StringUtils.isEmpty(value))
    	{
    		String currentFieldValue = m_form.queryValue(value);
    		if (!StringUtils.isEmpty(currentFieldValue))
    			selectKeyedValue(currentFieldValue); //selecting a key will change the current value
    	}
    }

    @Override
    public void reset()
    {
    	// The key is cleared first so the next selectKeyedValue call always applies, even for the
    	// same key.
    	m_sCurrentValueKey = null;
    	super.reset();
    }
}
