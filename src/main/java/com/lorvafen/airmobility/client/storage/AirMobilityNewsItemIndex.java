/*
 * Holds one news entry as public fields: a category flag and id, texts, source, timestamp, ids,
 * icon settings, order and image file details.
 */
package com.lorvafen.airmobility.client.storage;

public class AirMobilityNewsItemIndex
{
	public Boolean m_bCategory;
	public long m_CategoryID;
	public String m_Title;
	public String m_Subject;
	public String m_Text;
	public String m_Subtitle;
	public String m_Source;
	public long m_Timestamp;
	public long m_ItemId;
	public String m_IconColor;
	public long m_IconId;
	public long m_Order;
	public long m_ImageFileSize;
	public String m_ImagePath;
	public String m_ImageExtension;
}
