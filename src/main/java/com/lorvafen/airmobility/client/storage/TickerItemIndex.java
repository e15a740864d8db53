/*
 * Holds one ticker entry's text, text color, background color and order as public fields, which
 * the four-argument constructor fills.
 */
package com.lorvafen.airmobility.client.storage;

public class TickerItemIndex
{
	public Long    m_Order = null;   //Not the Id
	public String  m_Text = null;
	public String  m_TextColor = null;
	public String  m_BackgroundColor = null;
	
	public TickerItemIndex()
	{
		
	}
	
	public TickerItemIndex(Long order,
			String text,
			String textColor,
			String backgroundColor)
	{
		this.m_Text = text;
		this.m_TextColor = textColor;
		this.m_BackgroundColor = backgroundColor;
		this.m_Order = order;
	}
}
