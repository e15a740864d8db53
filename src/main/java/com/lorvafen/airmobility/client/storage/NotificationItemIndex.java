/*
 * Holds a notification's id, title, content, action, action id, timestamp, push id and new flag.
 * Every field except the action id starts with a non-null default.
 */
package com.lorvafen.airmobility.client.storage;

import java.util.Date;

public class NotificationItemIndex
{
	public Long m_Id = 0l;
	public String m_Title = "";
	public String m_Content = "";
	public String m_Action = "";
	public String m_ActionId;
	public Date m_Timestamp = new Date();
	public Long m_PushId = 0l;
	public boolean m_IsNew = false;
	
	public NotificationItemIndex()
	{
   	}
	
	/**
	 * m_Id is not set here and keeps its 0 default. Null arguments replace the non-null defaults.
	 */
	public NotificationItemIndex(String title, String content, String action, String actionId, Date timestamp, boolean msgIsNew, Long pushId)
	{
		this.m_Title = title;
		this.m_Content = content;
		this.m_Action = action;
		this.m_ActionId = actionId;
		this.m_Timestamp = timestamp;
		this.m_IsNew = msgIsNew;
		this.m_PushId = pushId;
	}
}
