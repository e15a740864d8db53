package com.lorvafen.airmobility.client.list;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * The ListItemCollection class represents a keyed collection of ListItem objects, likely forming a list.
 */
public class ListItemCollection
{
    /**
     * Key used to find this collection of ListItem objects.
     */
    protected String m_sKey;

    /**
     * Command to apply when this collection is used to add a sublist based on the value of a clicked item in the parent list.
     */
    protected String m_sCommand;

    /**
     * Vector of ListItem objects.
     */
    protected Vector m_list = new Vector();
    
    /**
     * List of string values that identify where on the form
     * where these choice values exist and are validated.
     */
    protected Hashtable m_validationIndexTable;

    /**
     * CRC value
     */
    protected CRC32 m_CRC = new CRC32();

    /**
     * Saved list used to support filter adjustment.
     */
    protected Vector m_unfilteredList;

    public ListItemCollection()
    {
        super();
    }

	/**
	 * Return the CRC value.
	 * @return
	 */
	public long getCRCValue()
	{
		// Covers the display text bytes of items kept or added since the last reset. getBytes uses
		// the platform default charset, so non-ASCII text can give different values on different
		// platforms.
		return m_CRC.getValue();
	}

    /**
     * Apply the specified filter to this list.
     * 
     * @param filter
     */
    protected synchronized void applyFilter(ListFilter filter)
    {
        // Save last filtered or unfiltered list
        if (m_unfilteredList == null)
        {
            // The first filter after a reset saves the full list; later filters in the same pass
            // narrow the already filtered list. Example: 10 items, filter A keeps 6, filter B
            // keeps 3 of those; the saved list still holds 10.
            m_unfilteredList = m_list;
        }
        Vector filteredVector = m_list;

        // The CRC is rebuilt from the kept items only.
        m_CRC.reset();
        // A new vector, so the saved unfiltered list is not altered.
        m_list = new Vector();
        for (int i=0; i<filteredVector.size(); i++)
        {
            ListItem item = (ListItem)filteredVector.elementAt(i);
        	if (filter.passesFilter(item, i))
        	{
                m_list.addElement(item);
                // Throws NullPointerException if an item's display text is null.
                m_CRC.update(item.getDisplayText().getBytes());
        	}
        }
    }

    /**
	 * @param keyValues
	 */
    public void removeValues(Vector keyValues)
    {
        if (m_list != null)
        {
            // Both lists are trimmed so removed values stay out after reset.
            m_list = removeItems(m_list, keyValues);
        }

		if (m_unfilteredList != null)
		{
	        m_unfilteredList = removeItems(m_unfilteredList, keyValues);
		}
	}

	/**
	 * @param listItems
	 * @param keyValues
	 * @return
	 */
	private Vector removeItems(Vector listItems, Vector keyValues)
    {
        Vector resultList = new Vector();

        // Each call restarts the CRC from its own kept items.
        m_CRC.reset();
        for (int i=0; i<listItems.size(); i++)
        {
            ListItem item = (ListItem)listItems.elementAt(i);

            // Only include values that are not in key values
            if (!keyValues.contains(item.getValue()))
            {
                resultList.addElement(item);
                m_CRC.update(item.getDisplayText().getBytes());
            }
        }
        return resultList;
    }

	/**
	 * Reset the unfiltered list.
	 */
	protected void reset()
    {
        // Refresh the list to the unfiltered content
        if (m_unfilteredList != null)
        {
            // Restores the full list; with no filter applied, the current list stays as it is.
            m_list = m_unfilteredList;
        }

        // Nothing is filtered
        m_unfilteredList = null;

        // Reset the CRC
        m_CRC.reset();
    }

    /**
     * Add a ListItem object to this collection.
     * 
     * @param listItem
     */
    public void addListItem(ListItem listItem)
    {
        m_list.addElement(listItem);

        // Be sure not filtered list is updated
        if (m_unfilteredList != null)
        {
            // Also appended to the saved list, so the item survives a reset.
            m_unfilteredList.addElement(listItem);
        }

        m_CRC.update(listItem.getDisplayText().getBytes());
    }

    /**
     * Add a ListItem object to this collection at the specified position.
     * 
     * @param listItem
     * @param position
     */
    public void addListItemAt(ListItem listItem, int position)
    {
        // Position may range from 0 to size; size appends, larger values throw
        // ArrayIndexOutOfBoundsException.
        m_list.insertElementAt(listItem, position);

        // Be sure not filtered list is updated
        if (m_unfilteredList != null)
        {
            m_unfilteredList.addElement(listItem);
        }

        m_CRC.update(listItem.getDisplayText().getBytes());
    }

    /**
     * Return the ListItem at the specified list index.
     * 
     * @param listIndex Index into the list.
     * @return
     */
    public ListItem getListItem(int listIndex)
    {
        // An index out of range throws rather than returning null.
        ListItem listItem = (ListItem)m_list.elementAt(listIndex);
        return listItem;
    }
    
    /**
	 * @return
	 */
    public Vector getList()
    {
    	// Returns the live current view.
    	return m_list;
    }
    
    /**
     * Return the ListItem for the value.
     * 
     * @param value Value with which to return a ListItem.
     * @return
     */
    public ListItem getListItem(String value)
    {
        // Linear search returning the first match; empty value gives null.
        if (!StringUtils.isEmpty(value))
        {
            for (int i=0; i<m_list.size(); i++)
            {
                ListItem listItem = (ListItem)getListItem(i);
                if (listItem.getValue().equals(value))
                {
                    return listItem;
                }
            }
        }
        return null;
    }

    /**
     * Removes the ListItem at the specified list index from the list.
     * 
     * @param listIndex Index into the list.
     */
    public void removeListItem(int listIndex)
    {
        ListItem listItem = (ListItem)m_list.elementAt(listIndex);
        m_list.removeElementAt(listIndex);
        if (m_unfilteredList != null)
        {
            m_unfilteredList.removeElement(listItem);
        }
    }

    /**
     * Removes the ListItem from the list.
     * 
     * @param listItem Item to remove.
     */
    public void removeListItem(ListItem listItem)
    {
        m_list.removeElement(listItem);
        if (m_unfilteredList != null)
        {
            m_unfilteredList.removeElement(listItem);
        }
    }

    /**
     * Return the display text for the ListItem at the specified list index.
     * 
     * @param listIndex Index into the list.
     * @return
     */
    public String getDisplayText(int listIndex)
    {
        ListItem listItem = (ListItem)getListItem(listIndex);
        return (listItem != null) ? listItem.getDisplayText() : null;
    }

    /**
     * Return the value text for the ListItem at the specified list index.
     * 
     * @param listIndex Index into the list.
     * @return
     */
    public String getValue(int listIndex)
    {
        ListItem listItem = (ListItem)getListItem(listIndex);
        return (listItem != null) ? listItem.getValue() : null;
    }

    /**
     * Return the index in the list for the specified value.
     * 
     * @param value Value to return an index.
     * @return
     */
    public int findValue(String value)
    {
        // Index of the first match in the current view, or -1 when none matches or the value is
        // empty.
        if (!StringUtils.isEmpty(value))
        {
            for (int i=0; i<size(); i++)
            {
                String currentValue = (String)getListItem(i).getValue();
                if (currentValue != null && currentValue.equals(value))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Return whether this List is empty.
     * 
     * @return
     */
    public boolean isEmpty()
    {
    	return m_list.isEmpty();
    }

    /**
     * Return the size of this List.
     * 
     * @return
     */
    public int size()
    {
    	return m_list.size();
    }

    /**
     * Return the key associate with this list.
     * 
     * @return
     */
    public String getKey()
    {
        return m_sKey;
    }
    
    /**
     * Set the key for this list.
     * 
     * @param listKey
     */
    public void setKey(String listKey)
    {
        m_sKey = listKey;
    }
    
    /**
     * Return the command associated with this list.
     * 
     * @return
     */
    public String getCommand()
    {
        return m_sCommand;
    }

    /**
     * Set the command associated with this list.
     * 
     * @param command
     */
    public void setCommand(String command)
    {
        m_sCommand = command;
    }

    /**
     * Returns the Hashtable that indicates where on the form a value exists.
     * 
     * @return
     */
    public Hashtable getValidationIndexTable()
    {
        return m_validationIndexTable;
    }

    /**
     * @param validationIndexTable
     */
    public void setValidationIndexTable(Hashtable validationIndexTable)
    {
        m_validationIndexTable = validationIndexTable;
    }
    
    /**
     * @return
     */
    public ArrayList<String> getArrayList()
    {
        // Display texts in the current view's order.
        ArrayList<String> list = new ArrayList<String>();
        for (int i=0; i<size(); i++)
        {
            ListItem item = getListItem(i);
            list.add(item.getDisplayText());
        }
        return list;
    }    

    public ArrayList<ListItem> getItemArrayList()
    {
        ArrayList<ListItem> list = new ArrayList<ListItem>();
        for (int i=0; i<size(); i++)
        {
            ListItem item = getListItem(i);
            list.add(item);
        }
        return list;
    }    

}
