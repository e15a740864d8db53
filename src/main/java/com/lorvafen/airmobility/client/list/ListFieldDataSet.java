package com.lorvafen.airmobility.client.list;

import com.lorvafen.airmobility.client.AirMobilityApplication;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The ListFieldDataSet class contains routines improving the interface between Lists and Fields.
 */
public class ListFieldDataSet
{
    /**
     * Table of keyed ListItemCollection objects.
     */
    protected Hashtable m_listTable = new Hashtable();
    
    /**
     * Default key for list item table.
     */
    protected String m_sDefaultKey;
    
    /**
     * Current key for list item table.
     */
    protected String m_sCurrentKey;
    
    /**
     * List of commands and keys used to associate commands with ListItem collections. 
     */
    protected Vector m_commandList = new Vector();

    /**
     * List of ListFilter objects for this ListField object. 
     */
    protected Vector m_filterList = new Vector();

    public ListFieldDataSet()
    {
        super();
    }

    /**
     * Refresh filters on this ListField
     */
    public void refreshFilters()
    {
        // make sure we have a current list
        ListItemCollection listItemCollection = getCurrentList();
        // Without a current collection nothing is filtered. reset restores the full list first, so
        // each refresh filters the complete list rather than the previous result.
        if (listItemCollection != null)
        {
            // Make sure list collections are reset.
            listItemCollection.reset();
            
            // Filter the current list collection using specified filters
            for (int i=0; i<m_filterList.size(); i++)
            {
            	// Filters apply in list order, each working on the output of the one before, so an
            	// item must pass all of them.
            	ListFilter filter = (ListFilter)m_filterList.elementAt(i);
            	// The filter refreshes just before it is applied, so it tests items against its
            	// latest state.
            	filter.refreshFilter();
                listItemCollection.applyFilter(filter);
            }
        }
    }

    /**
     * Clear filters without refreshing the choices.
     */
    public void clearFilters()
    {
        // Clear filters
        for (int i=0; i<m_filterList.size(); i++)
        {
            // Only clears each filter; the current list is not refiltered until refreshFilters
            // runs.
            ListFilter filter = (ListFilter)m_filterList.elementAt(i);
            filter.clear();
        }
    }

    /**
     * Returns the size of this ListField.
     * 
     * @return Size of this ListField.
     */
    public int size()
    {
        ListItemCollection listItemCollection = getCurrentList();
        // Zero when there is no current collection.
        return (listItemCollection != null) ? listItemCollection.size() : 0;
    }

    /**
     * Returns the number of keyed collections in this ListField.
     * 
     * @return Size of the keyed collections in this ListField.
     */
    public int numberOfCollections()
    {
        return m_listTable.size();
    }

    /**
     * @return
     */
    public boolean hasNoCollections()
    {
        return m_listTable.isEmpty();
    }

    /**
     * Set the default text with which the list box should start.  For editable lists, this
     * would enable working with the list as the text is changed.
     * 
     * @param sText
     */
    public boolean setStartingText(String sText)
    {
        // True if any StartsWithListFilter reports a change; with no such filter, false.
        boolean nowMoreRestricted = false;
        for (int i=0; i<m_filterList.size(); i++)
        {
            ListFilter filter = (ListFilter)m_filterList.elementAt(i);
            if (filter instanceof StartsWithListFilter)
            {
                StartsWithListFilter startFilter = (StartsWithListFilter)filter;
                if (startFilter.setStartingText(sText))
                {
                    nowMoreRestricted = true;
                }
            }
        }
        return nowMoreRestricted;
    }

    /**
     * Set the filtering text with which the list box should start.  For editable lists, this
     * would enable working with the list as the text is changed.
     * 
     * @param sText
     */
    public boolean setContainsFilterText(String sText)
    {
        boolean nowMoreRestricted = false;
        for (int i=0; i<m_filterList.size(); i++)
        {
            ListFilter filter = (ListFilter)m_filterList.elementAt(i);
            if (filter instanceof ContainsListFilter)
            {
                ContainsListFilter containsFilter = (ContainsListFilter)filter;

                // Clear the current filter text before applying the new one.
                containsFilter.clear();

                // clear has already set the text to null, so this returns true for any non-empty
                // text, including text equal to the previous one, and false for empty text.
                if (containsFilter.setContainingText(sText))
                {
                    nowMoreRestricted = true;
                }
            }
        }
        return nowMoreRestricted;
    }

    /**
     * @param type
     */
    public void setDataTagType(String type)
    {
        // Only StartsWithListFilter instances receive the type.
        for (int i=0; i<m_filterList.size(); i++)
        {
            ListFilter filter = (ListFilter)m_filterList.elementAt(i);
            if (filter instanceof StartsWithListFilter)
            {
                StartsWithListFilter typeFilter = (StartsWithListFilter)filter;
                typeFilter.setDataTagType(type);
            }
        }
    }

    /**
     * Update any MatchingValueListFilter objects for this Field.
     * 
     * @param form
     * @return
     */
    public boolean updateMatchValues(AirMobilityForm form)
    {
        // True if any MatchingValueListFilter reports changed match values; other filters are
        // untouched.
        boolean nowMoreRestricted = false;
        for (int i=0; i<m_filterList.size(); i++)
        {
            ListFilter filter = (ListFilter)m_filterList.elementAt(i);
            if (filter instanceof MatchingValueListFilter)
            {
                MatchingValueListFilter matchFilter = (MatchingValueListFilter)filter;
                if (matchFilter.updateMatchValues(form))
                {
                    nowMoreRestricted = true;
                }
            }
        }
        return nowMoreRestricted;
    }

    /**
     * Remove a specific item from the list
     * 
     * @param i
     */
    public void removeListItem(int i)
    {
        ListItemCollection listItemCollection = getCurrentList();
        if (listItemCollection != null)
        {
        	listItemCollection.removeListItem(i);
        }
    }

    /**
     * Remove a specific item from the list
     * 
     * @param listItem
     */
    public void removeListItem(ListItem listItem)
    {
        ListItemCollection listItemCollection = getCurrentList();
        if (listItemCollection != null)
        {
        	listItemCollection.removeListItem(listItem);
        }
    }

    /**
     * Remove values for the list.  Changes should be retained when state is restored. (eg a user hides some values. Refreshing should honor those hidden values.)
     * 
     * @param sValues
     */
    public void removeValues(Vector sValues)
    {
        // Applied to both the current view and the saved unfiltered list, so a later reset does
        // not bring removed values back.
        ListItemCollection listItemCollection = getCurrentList();
        if (listItemCollection != null)
        {
        	listItemCollection.removeValues(sValues);
        }
    }

    /**
     * Determine whether this Field is empty.
     * 
     * @return Whether this Field is empty.
     */
    public boolean isEmpty()
    {
        return size() == 0;
    }

    /**
     * Returns the Hashtable that indicates where on the form a value exists.
     * 
     * @return
     */
    public Hashtable getValidationIndexTable()
    {
        ListItemCollection listItemCollection = getCurrentList();
        return (listItemCollection != null) ? listItemCollection.getValidationIndexTable() : null;
    }

    /**
     * Return the ListItem at the specified list index.
     * 
     * @param listIndex Index into the list.
     * @return
     */
    public ListItem getListItem(int listIndex)
    {
        ListItemCollection listItemCollection = getCurrentList();
        return (listItemCollection != null) ? listItemCollection.getListItem(listIndex) : null;
    }

    /**
     * Return the ListItem for the value.
     * 
     * @param value Value with which to return a ListItem.
     * @return
     */
    public ListItem getListItem(String value)
    {
        ListItemCollection listItemCollection = getCurrentList();
        return (listItemCollection != null) ? listItemCollection.getListItem(value) : null;
    }

    /**
     * Return the display text for the ListItem at the specified list index.
     * 
     * @param listIndex Index into the list.
     * @return
     */
    public String getDisplayText(int listIndex)
    {
        ListItemCollection listItemCollection = getCurrentList();
        return (listItemCollection != null) ? listItemCollection.getDisplayText(listIndex) : null;
    }

    /**
     * Return the value text for the ListItem at the specified list index.
     * 
     * @param listIndex Index into the list.
     * @return
     */
    public String getValue(int listIndex)
    {
        ListItemCollection listItemCollection = getCurrentList();
        return (listItemCollection != null) ? listItemCollection.getValue(listIndex) : null;
    }

    /**
     * Return the index for the ListItem at the specified value.
     * 
     * @param value Value to look up in the list.
     * @return
     */
    public int findValue(String value)
    {
        ListItemCollection listItemCollection = getCurrentList();
        return (listItemCollection != null) ? listItemCollection.findValue(value) : -1;
    }

    /**
     * Return the current ListItemCollection for this ListField object.
     * 
     * @return
     */
    public ListItemCollection getCurrentList()
    {
        ListItemCollection listItemCollection = null;
        // Null when the current key is empty or no collection is stored under it.
        if (!StringUtils.isEmpty(m_sCurrentKey))
        {
            listItemCollection = (ListItemCollection)m_listTable.get(m_sCurrentKey);
        }
        return listItemCollection;
    }

    /**
     * Add a keyed ListItemCollection to this data set.
     * @param key
     * @param listItemCollection
     * @param command
     * @param filterTable
     */
    public void addCollection(String key, ListItemCollection listItemCollection, String command, Hashtable filterTable)
    {
        // The first key added becomes the default, and also the current key if none is set.
        // Example: adding "a" then "b" leaves both default and current at "a".
        if (StringUtils.isEmpty(m_sDefaultKey))
        {
            m_sDefaultKey = key;
        }

        if (StringUtils.isEmpty(m_sCurrentKey))
        {
            m_sCurrentKey = m_sDefaultKey;
        }

        // Hashtable rejects null keys and values with NullPointerException. Adding an existing key
        // replaces its collection.
        m_listTable.put(key, listItemCollection);
        
        if (!StringUtils.isEmpty(command))
        {
            // Stored as a {command, key} pair; re-adding a key appends another pair.
            m_commandList.addElement(new String[] {command, key});
        }
    }
    
    /**
     * Add a ListFilter object to this ListField object.
     * 
     * @param listFilter
     */
    public void addListFilter(ListFilter listFilter)
    {
        m_filterList.addElement(listFilter);
    }

    /**
     * Remove a ListFilter object from this ListField object.
     * 
     * @param listFilter
     */
    public void removeListFilter(ListFilter listFilter)
    {
        m_filterList.removeElement(listFilter);
    }

    /**
     * Add a ListItem object to the current list.
     * 
     * @param listItem
     */
    public void addListItem(ListItem listItem)
    {
        ListItemCollection listItemCollection = getCurrentList();
        if (listItemCollection != null)
        {
        	listItemCollection.addListItem(listItem);
        }
    }

    /**
     * Add a ListItem object at specific position in this list
     * 
     * @param listItem
     * @param position
     */
    public void addListItemAt(ListItem listItem, int position)
    {
        ListItemCollection listItemCollection = getCurrentList();
        if (listItemCollection != null)
        {
        	listItemCollection.addListItemAt(listItem, position);
        }
    }

    /**
     * Return the current key for this ListField object.
     * 
     * @return
     */
    public String getCurrentKey()
    {
        return m_sCurrentKey;
    }

    /**
     * Set the current key for this ListField object.
     * 
     * @param key
     */
    public synchronized boolean setCurrentKey(AirMobilityApplication application, String key)
    {
        // Same key: nothing changes and false is returned.
        boolean newKey = false;
        if (!StringUtils.areEqual(key, m_sCurrentKey))
        {
            newKey = true;

            // Reset existing list, if available
            ListItemCollection listItemCollection = getCurrentList();
            // The old collection is reset so it is left unfiltered when switched away from.
            if (listItemCollection != null)
            {
                listItemCollection.reset();
            }

            m_sCurrentKey = key;

            // The key must be non-null here, as Hashtable rejects null keys. An unknown key gets a
            // new empty collection from the client factory.
            if (!m_listTable.containsKey(key))
            {
                listItemCollection = application.getClientFactory().createListItemCollection();
                addCollection(m_sCurrentKey, listItemCollection, null, null);
            }

            // Filters the newly current collection.
            refreshFilters();
        }
        return newKey;
    }

    /**
     * Return the default key for this ListField object.
     * 
     * @return
     */
    public String getDefaultKey()
    {
        return m_sDefaultKey;
    }

    /**
     * Set the default key for this ListField object.
     * 
     * @param defaultKey
     */
    public void setDefaultKey(String defaultKey)
    {
        m_sDefaultKey = defaultKey;
    }
    
    /**
     * Returns the listTable
     * @return
     */
    public Hashtable getListTable()
    {
        // Returns the live table; changes made through it affect this data set.
        return m_listTable;
    }

    /**
     * @param listTable
     */
    public void setListTable(Hashtable listTable)
    {
        // The default and current keys are kept as they are, even if the new table lacks them.
        m_listTable = listTable;
    }

    /**
     * List of filters to apply to this ListedField
     * @return
     */
    public Vector getFilterList()
    {
        return m_filterList;
    }

    /**
     * List of filters to apply to this ListedField
     * @param filterList
     */
    public void setFilterList(Vector filterList)
    {
        // Replaces the filter list used by every later refresh and text update.
        this.m_filterList = filterList;
    }
    
    /**
     * @return
     */
    public Vector getCommandList()
    {
        return m_commandList;
    }

    /**
     * @param commandList
     */
    public void setCommandList(Vector commandList)
    {
        m_commandList = commandList;
    }
}
