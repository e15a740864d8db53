/*
 * Reads a form's metadata from its raw XML without a full parse, and keeps the XML so the form can
 * be built later. Each attribute is fetched with StringUtils.getSubstring, given the opening form
 * tag text and the attribute's opening text as markers and a double quote as the end. The fields
 * hold the id, title, description, command, visibility flags, expiration date, category and
 * colour, plus slots for the built form and a record id. isExpired compares whole calendar days
 * only.
 */
package com.lorvafen.airmobility.client.form;

import com.lorvafen.airmobility.client.AirMobilityApplication;
import com.lorvafen.airmobility.client.utils.DateUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.utils.XMLUtils;

import java.util.Calendar;
import java.util.Date;

public class AirMobilityFormIndex
{
	/**
	 * Shared by all instances and never reset here. Each form whose id is "AUTO" takes the current
	 * value and then lowers it by one, so the first such form gets -1 and the second gets -2.
	 */
	public static long m_AutoIdCounter = -1;
	
    private long m_iId;
    private boolean m_isFrontLoaded;
    /**
     * Not set by the XML constructor and stays 0 until setRecordId is called.
     */
    private int m_iRecordId;
    private boolean m_isHidden;
    /**
     * Stays null unless the expectFormVisibilityAttribute config value is true when the index is
     * built.
     */
    private String m_DisplayContexts;
    private String m_ChoiceSetSelectionKeys;
    private String m_sCommand;
    private String m_sLastUpdate;
    private String m_sTitle;
    private String m_sSubtitle;
    /**
     * The collection clears this once the form has been built from it.
     */
    private String m_sFormXml;
    private AirMobilityForm m_form;
    /**
     * Null when the XML has no expirationDate attribute, in which case the index never expires.
     */
    private Date m_expirationDate;
    private int m_iCategoryId;
    public String displayColor;
    
    public AirMobilityFormIndex()
    {
    }

    public AirMobilityFormIndex(String formXml, AirMobilityApplication application)
    {
    	String iId;
    	long lId;
    	
    	m_sFormXml = formXml;
		// For example, if the form node name is "Form", every lookup below searches after "<Form".
		String sFormNodeStart = '<' + AirMobilityForm.getFormNodeName(application);
    	
		iId = StringUtils.getSubstring(formXml, new String[] {sFormNodeStart, "id=\""}, "\"");
		// A numeric id is used as it is. "AUTO", in any case, draws from the shared negative
		// counter. Any other non-numeric text, and a missing id, both give -1.
		if (!StringUtils.isEmpty(iId))
		{
			try
			{
				lId = Long.parseLong(iId);
			}
			catch (Exception ex)
			{
				if (iId.toUpperCase().equals("AUTO"))
				{
					lId = m_AutoIdCounter;
					Long.toString(lId);
					m_AutoIdCounter--;					
				}
				else
					lId = -1;
			}			
		}
		else
			lId = -1;
		setId(lId);        
        
        // Only the title is passed through XMLUtils.unformatXmlString; the other attributes are
        // stored as found.
        setTitle(XMLUtils.unformatXmlString(StringUtils.getSubstring(formXml, new String[] {sFormNodeStart, " title=\""}, "\"")));
        
        // The Description element is searched anywhere in the XML, not just after the form tag.
        // When it is missing or empty, the subtitle stays null.
        String sDescription = StringUtils.getSubstring(formXml, new String[] {"<Description>"}, "</Description>");
        if (!StringUtils.isEmpty(sDescription))
        {
        	this.m_sSubtitle = sDescription;
        }
        setCommand(StringUtils.getSubstring(formXml, new String[] {sFormNodeStart, "command=\""}, "\""));
        setLastUpdate(StringUtils.getSubstring(formXml, new String[] {sFormNodeStart, " lastUpdate=\""}, "\""));
        String sHidden = StringUtils.getSubstring(formXml, new String[] {sFormNodeStart, " hidden=\""}, "\"");
        // True only for "true", ignoring case and surrounding whitespace. A missing attribute
        // gives false.
        setHidden((sHidden != null) && (sHidden.toLowerCase().trim().equals("true")));
        if (application.getBoolConfigValue("expectFormVisibilityAttribute"))
        {
        	String sDisplayCxts = StringUtils.getSubstring(formXml, new String[] {sFormNodeStart, " displayContexts=\""}, "\"");
        	// When the check is enabled, a missing attribute is stored as "" rather than null.
        	setDisplayContexts((sDisplayCxts == null) ? "" : sDisplayCxts);
        }
        String sChoiceSetSelectionKeys = StringUtils.getSubstring(formXml, new String[] {sFormNodeStart, " choiceSetSelectionKeys=\""}, "\"");
        setChoiceSetSelectionKeys(sChoiceSetSelectionKeys);
        String sFrontLoad = StringUtils.getSubstring(formXml, new String[] {sFormNodeStart, " frontLoad=\""}, "\"");
        // Parsed the same way as hidden: only "true", ignoring case and whitespace, turns it on.
        setFrontLoaded((sFrontLoad != null) && (sFrontLoad.toLowerCase().trim().equals("true")));

        String sExpirationDate = StringUtils.getSubstring(formXml, new String[] {sFormNodeStart, " expirationDate=\""}, "\"");
        if (!StringUtils.isEmpty(sExpirationDate))
        {
        	m_expirationDate = DateUtils.parseDateString(sExpirationDate);
        }

        String sCategoryId = StringUtils.getSubstring(formXml, new String[] {sFormNodeStart, " categoryId=\""}, "\"");
        if (!StringUtils.isEmpty(sCategoryId))
        {
        	// A non-numeric categoryId is ignored and the category stays 0.
        	try
        	{
        		m_iCategoryId = Integer.parseInt(sCategoryId);
        	}
        	catch (Exception ex) { }
        }
	
        String sDisplayColor = StringUtils.getSubstring(formXml, new String[] {sFormNodeStart, " displayColor=\""}, "\"");
        if (!StringUtils.isEmpty(sDisplayColor))
        {
        	displayColor = sDisplayColor;
        }
        	
    }
    
    /**
     * Both dates are cut to midnight in the default time zone. A form is therefore already expired
     * on its expiration day. For example, an expiration of today at 23:00 becomes today at 00:00,
     * equals the truncated current time, and counts as expired.
     */
    public boolean isExpired()
    {
    	boolean isExpired = false;
		if (m_expirationDate != null)
		{
			Calendar now = Calendar.getInstance();
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			Calendar expDate = Calendar.getInstance();
			expDate.setTime(m_expirationDate);
			expDate.set(Calendar.HOUR_OF_DAY, 0);
			expDate.set(Calendar.MINUTE, 0);
			expDate.set(Calendar.SECOND, 0);
			expDate.set(Calendar.MILLISECOND, 0);
			if (now.equals(expDate) || now.after(expDate))
			{
				isExpired = true;
			}
		}
		return isExpired;
    }

    public long getId()
    {
        return m_iId;
    }
    
    public void setId(long iId)
    {
        m_iId = iId;
    }

    public boolean isFrontLoaded()
    {
        return m_isFrontLoaded;
    }

    public void setFrontLoaded(boolean isFrontLoaded)
    {
        m_isFrontLoaded = isFrontLoaded;
    }
    
    public boolean isHidden()
    {
        return m_isHidden;
    }

    public void setHidden(boolean isHidden)
    {
        m_isHidden = isHidden;
    }

    public String getDisplayContexts()
    {
    	return m_DisplayContexts;
    }
    
    public void setDisplayContexts(String displayContexts)
    {
    	m_DisplayContexts = displayContexts;
    }
    
    public String getChoiceSetSelectionKeys()
    {
    	return m_ChoiceSetSelectionKeys;
    }
    	
    public void setChoiceSetSelectionKeys(String choiceSetSelectionKeys)
    {
    	m_ChoiceSetSelectionKeys = choiceSetSelectionKeys;
    }
    
    public String getCommand()
    {
    	return m_sCommand;
    }
    
    public void setCommand(String sCommand)
    {
    	this.m_sCommand = sCommand;
    }
    
    public String getLastUpdate()
    {
    	return m_sLastUpdate;
    }
    
    public void setLastUpdate(String sLastUpdate)
    {
    	m_sLastUpdate = sLastUpdate;
    }
    
    public String getTitle()
    {
        return m_sTitle;
    }
    
    public void setTitle(String sTitle)
    {
        this.m_sTitle = sTitle;
    }

    public void setSubtitle(String sSubtitle)
    {
    	m_sSubtitle = sSubtitle;
    }
    
    public String getSubtitle()
    {
		return m_sSubtitle;
    }
    
    public String getFormXml()
    {
        return m_sFormXml;
    }
    
    public void setFormXml(String sFormXml)
    {
        this.m_sFormXml = sFormXml;
    }
    
    public AirMobilityForm getForm()
    {
        return m_form;
    }
    
    public void setForm(AirMobilityForm inForm)
    {
        m_form = inForm;
    }
    
    public int getRecordId()
    {
        return m_iRecordId;
    }
    
    public void setRecordId(int iRecordId)
    {
        m_iRecordId = iRecordId;
    }

    public Date getExpirationDate()
    {
    	return m_expirationDate;
    }
    	
    public void setExpirationDate(Date expirationDate)
    {
    	m_expirationDate = expirationDate;
    }
    
    public int getCategoryId()
    {
    	return m_iCategoryId;
    }
    
    public void setCategoryId(int iCategoryId)
    {
    	m_iCategoryId = iCategoryId;
    }
    
}
