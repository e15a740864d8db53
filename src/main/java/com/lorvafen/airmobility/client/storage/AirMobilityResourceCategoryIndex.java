/*
 * Holds a resource category's id, parent id and title behind plain getters and setters. With the
 * no-argument constructor the numeric ids start at 0 and the title at null.
 */
package com.lorvafen.airmobility.client.storage;

import com.lorvafen.airmobility.client.AirMobilityApplication;

public class AirMobilityResourceCategoryIndex 
{
	private long m_iId;
	private long m_iParentId;
	private String m_sTitle;
	   
	public AirMobilityResourceCategoryIndex()
	{
		
	}
	   
	/**
	 * Copies title, id and parent id into the fields. The parameter order differs from the field
	 * order, with title first.
	 */
	public AirMobilityResourceCategoryIndex(String title, 
			long id, long parentId, AirMobilityApplication app)
	{
		this.m_iId = id;
		this.m_iParentId = parentId;
		this.m_sTitle = title;
    }
	  
	public long getId()
	{
		return m_iId;
	}

	public long getParentId()
	{
		return m_iParentId;
	}
	  
	public String getTitle()
	{
		return m_sTitle;
	}
	  
	public void setId(long id)
	{
		this.m_iId = id;
	}
	  
	public void setParentId(long parentId)
	{
		this.m_iParentId = parentId;
	}
	  
	public void setTitle(String title)
	{
		this.m_sTitle = title;
	}
}
