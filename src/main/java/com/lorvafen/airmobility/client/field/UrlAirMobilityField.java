/*
 * Field shown as a link button whose value records only whether it was clicked. initialize reads
 * the url attributes and prefers the title of a referenced form as the label. When label or url
 * are still empty, it falls back to urlButtonTitle and to urlPrefix plus urlBody. setValue and
 * getValue map the click flag to and from Yes/No text.
 */
package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.form.AirMobilityFormCollection;
import com.lorvafen.airmobility.client.form.AirMobilityFormIndex;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

/**
 * Convert Urls to buttons.
 *
 */
public class UrlAirMobilityField extends AirMobilityField
{
    protected String  m_sUrl; // url attribute, or urlPrefix + urlBody
    protected String  m_sUrlLabel; // urlLabel, form title or urlButtonTitle
    protected String  m_sUrlType;
    protected String  m_sUploadedFileId;
    
    protected boolean m_wasClicked = false;
    protected long m_FormId = 0;

    public UrlAirMobilityField(long fieldId, long fieldGroupId, String sFormId, boolean isHidden)
    {
    	super(fieldId, fieldGroupId, sFormId, isHidden);
    }
    
    @Override
    public void initialize()
    {
    	super.initialize();
    	m_sUrlLabel= this.getAttribute("urlLabel");
    	m_sUploadedFileId= this.getAttribute("uploadedFileId");
    	m_sUrl	  = this.getAttribute("url");
    	m_sUrlType= this.getAttribute("urlType");
    	String sFormId = this.getAttribute("formId");
    	long lFormId = LongUtils.tryParseLong(sFormId, 0L);
    	
    	// A formId that is empty, 0 or unparsable gives no lookup, so m_FormId stays 0 and the
    	// urlLabel attribute is kept.
    	if(StringUtils.isEmpty(sFormId)==false && lFormId!=0L) {
    		// Use the title of the referenced form as the label
    		AirMobilityFormCollection fcBaseList = CustomApplication.getAmApplication().getFormCollection();
    		if(fcBaseList!=null && fcBaseList.isEmpty()==false) {
    			// The loop does not stop at a match, so a later form index with the same id
    			// overwrites the label.
    			for(int i=0; i<fcBaseList.size(); ++i) {
        			AirMobilityFormIndex fiForm = fcBaseList.getFormIndex(i);
        			if(fiForm.getId()==lFormId) {
        				m_FormId = lFormId;
        				m_sUrlLabel=fiForm.getTitle();
        			}
        		}
    		}
    	}
    	if(StringUtils.isEmpty(m_sUrlLabel))
    	{
    		m_sUrlLabel= this.getAttribute("urlButtonTitle");
    	}
    	if(StringUtils.isEmpty(m_sUrl))
    	{
    		m_sUrl= this.getAttribute("urlPrefix") + this.getAttribute("urlBody");
    	}
    }

    @Override
    public void setValue(String sValue)
    {
    	// Only yes or true, ignoring case and surrounding spaces, set the flag; null or any other
    	// text clears it, e.g. " True " gives Yes and "1" gives No.
    	this.m_wasClicked = sValue!=null && (sValue.trim().equalsIgnoreCase("yes") || sValue.trim().equalsIgnoreCase("true")); 
    }
    
    @Override
	public String getValue()
	{
		return m_wasClicked?"Yes":"No";
	}

}
