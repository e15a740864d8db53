/*
 * Holds one pending form submission: its item id, display name, submission XML, submission id,
 * target URL and start and end times, with plain accessors. The form constructor creates a random
 * UUID submission id and passes it into the form's submission XML. It builds the display name from
 * the form title plus the most recent global key value when there is one.
 */
package com.lorvafen.airmobility.client.android.storage;

import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.FormGlobalKeyData;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.UUID;

/*
 * Class that represents an item stored in the outbox
 */
public class OutboxItem 
{
	private String m_sItemId;
	private String m_sItemName;
	private String m_sSubmissionXml;
	public String m_submissionId;
	private String m_sUrl;
	private long m_iStartTime;
	private long m_iEndTime;
	
	
	/**
	 * Leaves every field null or 0, for callers that fill the item through its setters.
	 */
	public OutboxItem()
	{
	}
	
	public OutboxItem(AirMobilityForm form)
	{
		// Generated first because it is passed into getSubmissionXml on the next line.
		m_submissionId = UUID.randomUUID().toString();
		
		setSubmissionXml(form.getSubmissionXml(m_submissionId));
		setItemName(form.getTitle());
		
		FormGlobalKeyData globalKeyData = FormsManager.mostRecentGlobalKeyValue();
		
		// A non-empty global key value is appended after a space; for example, the title
		// "Inspection" and the value "A12" give "Inspection A12".
		if (globalKeyData != null && !StringUtils.isEmpty(globalKeyData.sValue))
		{
			m_sItemName += (" " + globalKeyData.sValue);
		}
		
		setUrl(form.getSubmissionUrl());
		
		setStartTime(form.getStartTime());
		setEndTime(form.getEndTime());
	}
	
	public String getItemId()
	{
		return this.m_sItemId;
	}
	
	public void setItemId(String sItemId)
	{
		this.m_sItemId = sItemId;
	}
	
	public void setItemName(String sItemName)
	{
		this.m_sItemName = sItemName;
	}
	
	public String getItemName()
	{
		return this.m_sItemName;
	}
	
	public String getSubmissionXml()
	{
		return this.m_sSubmissionXml;
	}
	
	public void setSubmissionXml(String sSubmissionXml)
	{
		this.m_sSubmissionXml = sSubmissionXml;
	}
	
	public String getUrl()
	{
		return this.m_sUrl;
	}
	
	public void setUrl(String sUrl)
	{
		this.m_sUrl = sUrl;
	}
	
	public long getStartTime()
	{
		return this.m_iStartTime;
	}
	
	public void setStartTime(long iStartTime)
	{
		this.m_iStartTime = iStartTime;
	}
	
	public long getEndTime()
	{
		return this.m_iEndTime;
	}
	
	public void setEndTime(long iEndTime)
	{
		this.m_iEndTime = iEndTime;
	}
}
