/*
 * Records a background image's order, id, local file name, url, link and news id. The constructor
 * copies its six arguments straight into these fields.
 */
package com.lorvafen.airmobility.client.storage;

public class BackgroundImageIndex
{
	public Long m_Order;
	public String m_Id = null;
	public String m_LocalName = null;
	public String m_Url = null;
	public String m_Link = null;
	public Long m_NewsId = null;
	
	 public BackgroundImageIndex() {}
	 
	 public BackgroundImageIndex(Long order,
				String id,
				String localName,
				String imgUrl,
				String link,
				Long newsId)
	   {
		   this.m_Order = order;
		   this.m_Id = id;
		   this.m_LocalName = localName;
		   this.m_Url = imgUrl;
		   this.m_Link = link;
		   this.m_NewsId = newsId;
	   }
}
