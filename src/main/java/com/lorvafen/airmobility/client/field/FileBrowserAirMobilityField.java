/*
 * Field for picking a file that stores the chosen file name and returns it trimmed, or "" when
 * none is chosen. initialize reads three things: the form's fileFilters attribute into named lists
 * of extensions, this field's activeFilters into the names enabled here, and rootDir, which
 * defaults to "/". getFilterList then pairs each active name with its extensions through
 * getExtensions.
 */
package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Vector;

public abstract class FileBrowserAirMobilityField extends AirMobilityField
{
	protected String m_sRootDir;
	protected String m_sCurrentFilter; //Filter mode
	protected String m_sSelectedFile;

	//Filter mode data
	protected Vector m_allFilters = new Vector();
	protected Vector m_filterList = new Vector();

	public FileBrowserAirMobilityField(long id, long parentGroupId, String prompt)
    {
    	super(id, parentGroupId, prompt, false); // file browser fields are always optional.
    }
    
    @Override
    public String getValue()
    {
    	if (StringUtils.isEmpty(m_sSelectedFile))
    		return "";
    	return m_sSelectedFile.trim();
    }
    
    @Override
    public void initialize()
    {
    	super.initialize();

    	// Handle m_allFilters
    	String value = m_form.getAttribute("fileFilters");
    	if (!StringUtils.isEmpty(value))
    	{
    		// Entries are separated by '~', and each has the form name;ext|ext. An extension
    		// without a leading dot gets one, so "Images;jpg|.png" becomes Images with ".jpg" and
    		// ".png".
    		String[] filters = StringUtils.split(value, '~');
    		for (int index=0; index<filters.length; index++)
    		{
    			String[] options = StringUtils.split(filters[index], ';');
    			String   filterName = options[0];
    			String   expressions = options[1];
    			
    			String[] parts = StringUtils.split(expressions, '|');
    			String[] extensions = new String[parts.length]; 

    			for (int i=0; i<parts.length; i++)
    			{
    				String aux = parts[i];
    				if (!aux.startsWith("."))
    					aux = ("." + aux);
    				extensions[i] = aux;
    			}
    			
    			Object[] filter = new Object[]{filterName, extensions};
    			m_allFilters.addElement(filter);
    		}
    	}
    	
    	// Handle active filters (the subset that is enabled)
    	value = getAttribute("activeFilters");
    	if (!StringUtils.isEmpty(value))
    	{
    		String[] filters = StringUtils.split(value, '|');
    		for (int index=0; index<filters.length; index++)
    			m_filterList.addElement(filters[index]);
    	}
    	
    	m_sRootDir = getAttribute("rootDir");
    	if (StringUtils.isEmpty(m_sRootDir))
    		m_sRootDir = "/";
    }

    public Vector getFilterList()
    {
    	Vector list = new Vector();
    	for (int i=0; i<m_filterList.size(); i++)
    	{
    		String filter = (String)m_filterList.elementAt(i);
    		list.addElement(new Object[]{filter, getExtensions(filter)});
    	}
    	return list;
    }
    
    /**
     * Linear search in which the first exact name match wins. It returns null when an active
     * filter name has no matching entry, so getFilterList can carry null extension arrays.
     */
    public String[] getExtensions(String filter)
    {
    	String[] extensions = null;
    	for (int i=0; i<m_allFilters.size(); i++)
    	{
    		Object[] packed = (Object[])m_allFilters.elementAt(i);
    		if (packed[0].equals(filter))
    		{
    			extensions = (String[]) packed[1];
    			break;
    		}
    	}
    	return extensions;
    }
    
    @Override
	public void setValue(String filename)
    {
        // Stored as given; trimming happens only in getValue.
        m_sSelectedFile = filename;
    }
}
