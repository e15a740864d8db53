package com.lorvafen.airmobility.client.list;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Hashtable;

/**
 * A list filter that only passes items whose display
 * text starts with the set starting text.
 *
 */
public class StartsWithListFilter extends ListFilter
{
	/**
	 * Data tag type.
	 */
	public String m_sDataTagType = null;

	/**
	 * The text to filter on.
	 */
	public String m_sStartingText = null;


    public StartsWithListFilter() {
    	super();

     }

	public StartsWithListFilter(Hashtable attributes) {
		super(attributes);
		this.m_sDataTagType = (String)attributes.get("dataTagType");
	}

	@Override
	public void refreshFilter()
	{

	}
	/**
	 * Set the string to filter on.
	 *
	 * @param text The string to filter on.
	 * @return Whether the starting text changed.
	 */
	public boolean setStartingText(String text)
	{
		// The old value is kept only to report a change: clearing a set prefix returns true, and
		// clearing when none was set returns false.
		String oldText = this.m_sStartingText;

		if (StringUtils.isEmpty(text))
		{
			// Null or empty text clears the filter instead of storing an empty prefix.
			this.clear();
		}
		else
		{
			this.m_sStartingText = text;
			this.m_isActive = true;
		}

		return (StringUtils.areEqual(oldText, this.m_sStartingText) == false);
	}

	@Override
	public void clear()
	{
		super.clear();

		this.m_sStartingText = null;
	}

	@Override
	protected boolean passesTypeFilter(ListItem item, int index)
	{
		boolean bOptionalPass = true;

		// When no prefix is set, every item passes.
		if (StringUtils.isEmpty(this.m_sStartingText) == false)
		{
			// The comparison ignores case, so prefix "ab" passes "ABC".
			String sText = item.getDisplayText();

			if (sText == null)
			{
				// Items with no display text never pass while a prefix is set.
				bOptionalPass = false;
			}
			else if (sText.toLowerCase().startsWith(this.m_sStartingText.toLowerCase()) == false)
			{
				bOptionalPass = false;
			}
		}

		return bOptionalPass;
	}

	public String getDataTagType() {
		return m_sDataTagType;
	}

	public void setDataTagType(String dataTagType) {
		this.m_sDataTagType = dataTagType;
	}
}
