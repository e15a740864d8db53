package com.lorvafen.airmobility.client.list;

import java.util.Hashtable;

/**
 * List Filter super-class.  Defines a filtered list.  See sub-classes for various filter types.
 */
public abstract class ListFilter
{
	// Tag name and value pairs
	protected Hashtable m_attrValueTable;

    /**
     * Filter active. Active determines whether this filter should be applied during filter refreshes.
     */
    protected boolean m_isActive = false;

    /**
     * Constructor
     */
    public ListFilter()
    {
    	// nothing to do here
    }
    
	/**
	 * Constructor
	 * @param attrValueTable
	 */
	public ListFilter(Hashtable attrValueTable)
	{
		// Keeps the given table itself rather than a copy.
		m_attrValueTable = attrValueTable;
	}

	/**
	 * Refresh this filter before content is filtered.
	 */
    public void refreshFilter()
    {
    	// NOOP
    }

    /**
	 * @param item
	 * @param i
	 * @return
	 */
    protected boolean passesFilter(ListItem item, int i)
    {
    	boolean passesFilter = true;
    	
		// Only an active filter runs the type test.
		if (m_isActive)
		{
			passesFilter = passesTypeFilter(item, i);
		}

    	return passesFilter;
    }

	/**
	 * Test the item with a specific type of filter.
	 * Return true if the item passes the specific type of filter.
	 */
	abstract protected boolean passesTypeFilter(ListItem item, int i);

	/**
     * Clear this filter.
     */
    public void clear()
    {
        // Only deactivates; subclasses that hold filter values also drop them in their overrides.
        m_isActive = false;
    }

    /**
	 * @return the m_attrValueTable
	 */
	public Hashtable getAttrValueTable()
	{
		return m_attrValueTable;
	}

	/**
	 * @param attrValueTable the m_attrValueTable to set
	 */
	public void setAttrValueTable(Hashtable attrValueTable)
	{
		m_attrValueTable = attrValueTable;
	}

	/**
     * Returns whether this filter is active.
     * 
     * @return Whether this filter is active.
     */
    public boolean isActive()
    {
        return m_isActive;
    }

    /**
     * Sets whether this filter is active.
     * 
     * @param active Whether to set this filter active.
     */
    public void setActive(boolean active)
    {
        m_isActive = active;
    }
}
