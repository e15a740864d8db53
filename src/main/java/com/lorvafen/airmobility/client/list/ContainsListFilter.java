/*
 * Filters list items by whether their display text contains a given string, ignoring case.
 * setContainingText stores the text and activates the filter, or clears it and deactivates it on
 * empty input. The inherited passesFilter calls passesTypeFilter only while the filter is active.
 */
package com.lorvafen.airmobility.client.list;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Hashtable;

public class ContainsListFilter extends ListFilter
{
	public String m_sContainsText;
	
	/**
	 * @param filterTable
	 */
	public ContainsListFilter(Hashtable filterTable)
	{
		super(filterTable);
	}

	/**
	 * Constructor
	 */
	public ContainsListFilter()
	{
	}

	/**
	 * Change the filter and return whether the filter text changed.
	 * @param containingText
	 * @return
	 */
	public boolean setContainingText(String containingText)
	{
		String previousText = m_sContainsText;

		if (StringUtils.isEmpty(containingText))
		{
			// clear filter
			clear();
			m_isActive = false;
		}
		else
		{
			m_sContainsText = containingText;
			m_isActive = true;
		}

		// True whenever the stored text differs, including when it is cleared; for example, going
		// from "ab" to empty input returns true.
		boolean nowMoreRestricted = !StringUtils.areEqual(previousText, m_sContainsText);
		return nowMoreRestricted;
	}
	
	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.list.ListFilter#refreshFilter()
	 */
	@Override
	public void refreshFilter()
	{
		// Nothing to do
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.list.ListFilter#passesTypeFilter(com.lorvafen.airmobility.client.list.ListItem, int)
	 */
	@Override
	protected boolean passesTypeFilter(ListItem item, int i)
	{
		boolean passesFilter = true;

		if (StringUtils.isEmpty(m_sContainsText))
		{
			// nothing to do
		}
		else
		{
			if (!StringUtils.isEmpty(m_sContainsText))
			{
				String sInitialText = item.getDisplayText();
				String sInitialTextAsLower = (sInitialText != null) ? sInitialText.toLowerCase() : null;
				String sContainsTextAsLower = (m_sContainsText != null) ? m_sContainsText.toLowerCase() : null;
				// Both sides are lowercased, so "Pump" matches "Fuel pump 2". Items with null or
				// empty display text always fail.
				if ((StringUtils.isEmpty(sInitialTextAsLower)) || (!sInitialTextAsLower.contains(sContainsTextAsLower)))
				{
					// does not contain filtering text
					passesFilter = false;
				}
			}
		}

		return passesFilter;
	}

	public String getDataTagType()
	{
		return null;
	}

	public void setDataTagType(String type)
	{
	}

	@Override
	public void clear()
	{
		super.clear();
		// super.clear() also sets the filter inactive.
		m_sContainsText = null;
	}
}
