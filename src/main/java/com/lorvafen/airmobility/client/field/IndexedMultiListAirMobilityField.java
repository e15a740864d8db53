/*
 * Abstract base for list fields whose items come from a keyed data set (ListFieldDataSet) and are
 * shown through populateList. initialize reads whittle mode and may load choices, enterField calls
 * updateChoices, and selectChoiceSet switches the data set's key, prepends permanent choices once
 * per key, drops whittled values and repopulates. updateValue caches the display string and id
 * string from the checked items, and getSaveValue and getSubmissionValueNode read that cache
 * unless the field is complex, in which case they build per-item XML. Subclasses supply
 * isItemChecked and the whittle value list that afterSubmission fills and removeWhittledValues
 * reads.
 */
package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.list.KeyedIndexedList;
import com.lorvafen.airmobility.client.list.ListFieldDataSet;
import com.lorvafen.airmobility.client.list.ListItem;
import com.lorvafen.airmobility.client.list.MultiList;
import com.lorvafen.airmobility.client.list.PopulatableList;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.utils.XMLUtils;
import com.lorvafen.airmobility.client.xml.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public abstract class IndexedMultiListAirMobilityField extends AirMobilityField implements KeyedIndexedList, PopulatableList, MultiList
{

	protected boolean m_hasAdditionalInfo = false;

	protected ListFieldDataSet m_dataSet;
	/**
	 * Keyed by choice set key; an entry marks that the permanent choices were already prepended to
	 * that set, so selecting the key again does not add them twice.
	 */
	protected Hashtable m_permChoicesAddedTable;
	/**
	 * Permanent choice strings in the order addPermanentChoice received them; selectChoiceSet
	 * prepends them to each set it has not yet marked in m_permChoicesAddedTable.
	 */
	protected Vector m_permChoices;

	/**
	 * whether whittling is turned on / off
	 */
	protected boolean m_isWhittleMode;
	
	public boolean m_IsActionList;
	
	public boolean m_hasTasksToComplete;


	/**
	 * A single object containing all of the mandatory values
	 * in the list.
	 */
	protected Vector m_mandatoryValuesList;
    
    public boolean m_bIconList = false;
	
	protected String m_sDefaultSetKey;	
	protected String m_sListItemIds;
    protected String m_sDisplayValue;
    
    /*************************************************************
     * Used for storing additional information
     * beyond a basic item key and displayText, like count, scale
     ************************************************************/
    protected String m_ComplexData;
    /**
     * Set by parseFieldData when any of count, scale or resource is shown; it switches save and
     * submission output to the per-item XML of getComplexContent.
     */
    protected boolean m_bComplex = false;
    protected boolean bShowCount = false;
    protected boolean bShowScale = false;
    protected boolean bShowResource = false;     

    protected String scaleLowText;     
    protected String scaleMediumText;     
    protected String scaleHighText;     
    protected String countText;
    
    /**
     * parseFieldData passes 1 and 5 as the second argument of tryParseLong for the minimum and
     * maximum.
     */
    protected long scaleMinimum;     
    protected long scaleMaximum;
	
	protected boolean m_isEitherOr = false;
	/**
	 * Only stored and returned by the accessors in this class.
	 */
	protected int m_iEitherOrItem;
        
        protected boolean m_allowAdd;

	public IndexedMultiListAirMobilityField(long sectionSequenceId, long sequenceNumber, String prompt, boolean isRequired, String defaultValue)
	{
		super(sectionSequenceId, sequenceNumber, prompt, isRequired);
		m_permChoicesAddedTable = new Hashtable();
		m_permChoices = new Vector();		
		m_isWhittleMode = false;

		m_IsActionList = false;
		m_hasTasksToComplete = false;
	}
        
        public void setIsActionList(boolean isActionList)
        {
            m_IsActionList = isActionList;
        }
        
        public void setHasTasksToComplete(boolean hasTasksToComplete)
        {
            m_hasTasksToComplete = hasTasksToComplete;
        }

    public void parseFieldData(Node node)
	{        
    	// Any exception while reading attributes is swallowed, so fields assigned before the
    	// failure keep their new values and later ones keep their previous values.
    	try
        {
            m_bIconList = StringUtils.getBooleanValue(node.getAttribute("isIconList"));
            
            bShowCount = StringUtils.getBooleanValue(node.getAttribute("showCount"));
            bShowScale = StringUtils.getBooleanValue(node.getAttribute("showScale"));
            bShowResource = StringUtils.getBooleanValue(node.getAttribute("showResource"));
            scaleLowText = node.getAttribute("scaleLowText");
            scaleMediumText = node.getAttribute("scaleMediumText");
            scaleHighText = node.getAttribute("scaleHighText");
            countText = node.getAttribute("countText");
            
            scaleMinimum = LongUtils.tryParseLong(node.getAttribute("scaleMinimum"), 1);
            scaleMaximum = LongUtils.tryParseLong(node.getAttribute("scaleMaximum"), 5);
            
            // For example, showScale "true" with the other two flags off still makes the field
            // complex.
            m_bComplex = bShowCount || bShowScale || bShowResource;
            
            
        }
        catch (Exception e)
        {
        } 
	}
	
	/**
	 * Update the display value and the list item ids from the data set,
	 * based on which items are checked.
	 */
	protected void updateValue()
	{
		// Walks every index of the data set and asks the subclass's isItemChecked which items
		// count; the results are cached in m_sDisplayValue and m_sListItemIds for the save and
		// submission methods.
		StringBuffer valueBuffer = new StringBuffer();
                
                StringBuffer sListItemIds = new StringBuffer();
		
		if (m_dataSet != null)
		{
			for (int m = 0; m < m_dataSet.size(); m++)
			{						
				if(isItemChecked(m))
				{
					ListItem listItem = m_dataSet.getListItem(m);
					
					// Display text, not the item value, builds the display string, and an item
					// with an empty id adds to the display but not the id list; for example
					// checked items "Red" (id 4) and "Blue" (no id) give display "Red;Blue" and
					// ids "4".
					if(listItem instanceof ListItem)
	                {
						valueBuffer.append(listItem.getDisplayText().trim());
						valueBuffer.append(";");
						
						String idValue = listItem.m_sIdValue;
						if (!StringUtils.isEmpty(idValue))
						{
						    sListItemIds.append(idValue);
						    sListItemIds.append(";");
						}
	                }
					else
					{
						valueBuffer.append(listItem.getValue().trim());
						valueBuffer.append(";");			
					}
				}
			}
		}
		
		String displayValue = valueBuffer.toString();
		
		// Strips the one trailing separator; with nothing checked both strings stay empty.
		if (displayValue.endsWith(";"))
		{
			displayValue = displayValue.substring(0, displayValue.length() - 1);
		}
                
                String sIds = sListItemIds.toString();
                
		if (sIds.endsWith(";"))
		{
                    sIds = sIds.substring(0, sIds.length() - 1);
		}

                m_sDisplayValue = displayValue;
                m_sListItemIds = sIds;
	}
        
	/**
	 * The complex check comes first, so a complex icon list saves the XML form rather than its
	 * ids.
	 */
	public String getSaveValue()
	{
            if (m_bComplex)
            {
                return getComplexContent(true);
            }
            else if (m_bIconList)
            {
                return m_sListItemIds;
            }
            else
            {
                return getValue();
            }
	}
        
        /**
         * Writes one Item element for every item of the current list, checked or not, so m_dataSet
         * and its current list must be non-null here. With forSave false the count of a checked
         * item is raised by one: a checked item with count 2 saves "2" but submits "3".
         */
        private String getComplexContent(Boolean forSave)
        {
            StringBuffer value = new StringBuffer();
            value.append("<Value>");    
            value.append("<List>");
            
            for (ListItem listItem : m_dataSet.getCurrentList().getItemArrayList())
            {
                // The instanceof test fails only for null, so this skips null entries.
                if(!(listItem instanceof ListItem))
                {
                    continue;
                }
                
                value.append("<Item id=\"");
                
                value.append(listItem.m_sIdValue);
                value.append("\" ");                
                
                value.append("isChecked=\"");
                value.append(listItem.m_setChecked ? "true" : "false");
                value.append("\" ");
                // The count and scale attributes appear only when the item holds those values,
                // while resourceClicked is written for every item.
                if (listItem.m_setCount != null)
                {
                    value.append("count=\"");
                    value.append(Long.toString(listItem.m_setCount.longValue() + (!forSave && listItem.m_setChecked ? 1 : 0)));
                    value.append("\" ");
                }
                if (listItem.m_setScale != null)
                {
                    value.append("scale=\"");
                    value.append(Long.toString(listItem.m_setScale.longValue()));
                    value.append("\" ");
                }
                value.append("resourceClicked=\"");
                value.append(listItem.m_setResourceOpened ? "true" : "false");
                value.append("\" ");

                value.append(">");
                
                value.append(XMLUtils.formatXmlString(listItem.getDisplayText()));
                value.append("</Item>");
            }
            
            value.append("</List>");
            
            value.append("</Value>");            
            
            return value.toString();
        }

    /**
     * The non-complex form reads the values cached by the last updateValue call, putting the ids
     * in the listItemIds attribute and the trimmed display text, passed through formatXmlString,
     * as the element body.
     */
    public String getSubmissionValueNode()
    {
        if (m_bComplex)
        {
            return getComplexContent(false);
        }
        else
        {
            StringBuffer valueBuffer = new StringBuffer();
            valueBuffer.append("<Value listItemIds=\"");
            
            valueBuffer.append(StringUtils.isEmpty(m_sListItemIds) ? "" : m_sListItemIds);
            
            valueBuffer.append("\">");
            
            String sDisplayValue = m_sDisplayValue;
            
            if(!StringUtils.isEmpty(sDisplayValue))
            {
                valueBuffer.append(XMLUtils.formatXmlString(sDisplayValue.trim()));
            }
            
            valueBuffer.append("</Value>");

            return valueBuffer.toString();
        }
    }    
	
	
    /**
     * Looks only at whether the data set has items, not at whether any are checked.
     */
    public boolean isEmpty()
    {
        return m_dataSet == null || m_dataSet.isEmpty();
    }
    
    /**
     * Make sure the correct choice set is selected
     */
    public void enterField()
    {
    	super.enterField();
    	updateChoices();
    }
    
	/**
   	 * Load the choice set up into the data list based on the selection key value.
   	 */
    public void updateChoices()
    {
    	//check for a selectOnValue variable
    	String selectOnVariableName = getAttribute("selectOnValue");
		// selectOnValue takes precedence: when it is set but the form variable is empty, nothing
		// is selected and choiceSetSelectionKey is not consulted.
		if (!StringUtils.isEmpty(selectOnVariableName))
		{
			String varValue = m_form.queryValue(selectOnVariableName);
			if (!StringUtils.isEmpty(varValue))
			{
				selectChoiceSet(varValue);
			}
		}
    	//look for a choiceSetSelectionKey
    	else if (!StringUtils.isEmpty(getAttribute("choiceSetSelectionKey")))
		{
			// An empty global value falls back to the data set's default key, or to "" when that
			// is null.
			String choice = FormsManager.getGlobalKeyValue(getAttribute("choiceSetSelectionKey"));
			if (!StringUtils.isEmpty(choice))
			{
				//set the choice
				selectChoiceSet(choice);
			}
			else
			{
				//use the data set's default key
				selectChoiceSet((m_dataSet.getDefaultKey() != null ? m_dataSet.getDefaultKey() : ""));
			}
		}
    }
	
	/**
	 * For a specific-value default without a value, set the value
	 * from the list items marked as default.
	 */
	public void setValueToDefault()
	{
		// Only a specificValue default with an empty default value is rebuilt from the items
		// marked default; m_sDefaultType must be non-null for the equals call.
		if (m_sDefaultType.equals("specificValue") && StringUtils.isEmpty(m_sDefaultValue))		
		{
			String valueToSet = "";
			// With no data set the value is not set at all.
			if (m_dataSet != null)
			{
				for (int m = 0; m < m_dataSet.size(); m++)
				{
					ListItem listItem = m_dataSet.getListItem(m);
					if (listItem.isDefault())
					{
						valueToSet += listItem.getValue();						
						valueToSet += ";";
					}
				}
				
				StringUtils.removeTrailingString(valueToSet, ";");
				this.setValue(valueToSet);
			}		
		}
		else
		{
			super.setValueToDefault();
		}	
	}

	
	/**
	 * Update the list based on the key.
	 */
	public void selectChoiceSet(String key)
	{
		// When setCurrentKey returns false, the list is left as it was: no permanent choices,
		// whittling or repopulating.
		if (m_dataSet.setCurrentKey(m_form.getApplication(), key))
		{
			/**
			 * add the permanent entries to the list, once per set key.
			 */
			if (m_permChoices != null && !m_permChoices.isEmpty() && m_permChoicesAddedTable.get(key) == null)
			{
				/**
				 * by looping backwards, we will preserve the order of
				 * things correctly.
				 */
				for (int i = m_permChoices.size() - 1; i >= 0; i--)
				{				
					// Inserting at index 0 from the last choice backwards keeps the original
					// order: for choices [A, B], B goes in first and then A ahead of it, giving A,
					// B at the top.
					String addedItem = (String)m_permChoices.elementAt(i);
					m_dataSet.addListItemAt(m_form.getApplication().getClientFactory().createListItem(addedItem), 0);
				}
				// The stored value only needs to be non-null, as Hashtable rejects null values, so
				// that get(key) reports the set as done.
				m_permChoicesAddedTable.put(key, R.string.yes);
			}

			// Whittling runs after the permanent choices are added and before populateList, so
			// removed values never reach the display.
			removeWhittledValues();
			
			populateList();
		}
	}
	
	/**
	 * Remove whittled values from the underlying data item when
	 * whittle mode is on.
	 */
	public synchronized void removeWhittledValues()
	{
		// Acts only in whittle mode and only with a non-empty whittle list from the subclass.
		if (m_isWhittleMode)
		{
			Vector whittledValueList = getWhittledValueList();
			
			if (whittledValueList != null && !whittledValueList.isEmpty())
			{
				m_dataSet.removeValues(whittledValueList);
			}
		}
	}
	
	/**
	 * Clean up after the submission event.
	 */
	public void afterSubmission()
	{
		super.afterSubmission();
		
		/**
		 * in whittle mode, the submitted values are removed from
		 * the local value list.
		 */
		if (m_isWhittleMode)
		{
			// The saved value is split on ';' and each part is both recorded for whittling and
			// removed from the current set; for example "a;b" removes the first item valued "a"
			// and the first valued "b".
			String value = getValue();
			
			if (!StringUtils.isEmpty(value))
			{
				String[] selectedValues = StringUtils.split(value, ';');
				for (int i = 0; i < selectedValues.length; i++)
				{
					String selectedValue = selectedValues[i];
					//add the value to the whittle list
					addToWhittleValueList(selectedValue);
					
					int index = -1;
					if (m_dataSet != null)
					{
						for (int m = 0; m < m_dataSet.size(); m++)
						{
							String dataValue = m_dataSet.getValue(m);
							if (dataValue != null && dataValue.equals(selectedValue))
							{
								index = m;
								break;
							}							
						}
					}

					if (index >= 0)
					{
						m_dataSet.removeListItem(index);
					}
				}
				
				// Repopulates only when something was selected.
				populateList();
			}
		}
	}


	/**
	 * Initialize the list
	 */	
	public void initialize()
	{
		super.initialize();
		
		/**
		 * handle whittle mode
		 */
		String whittleModeText = getAttribute("whittleMode");
		// Trimmed and case-insensitive, so "TRUE " turns whittling on and a missing attribute
		// leaves it off.
		m_isWhittleMode = whittleModeText != null && whittleModeText.trim().equalsIgnoreCase("true");
		
		// Choices load here only for a selection key; a selectOnValue field waits for enterField,
		// when the form variable can be queried.
		if (!StringUtils.isEmpty(getAttribute("choiceSetSelectionKey")))
		{
			updateChoices();
		}
	}	
	public void launchForm()
	{
		super.launchForm();
		populateList();
	}

    /**
     * Get Whittle mode on or off status
     */
    public boolean isWhittleMode()
    {
    	return m_isWhittleMode;
    }

    /**
     * Add on a "permanent" immortal choice
     */
    public void addPermanentChoice(String[] item)
    {
        // Appends in order; only sets selected later that are not yet marked in
        // m_permChoicesAddedTable receive the new entries.
        for (int i = 0; i < item.length; i++)
        {
            m_permChoices.addElement(item[i]);
        }
    }
	
	/**
	 * @return Returns the isEitherOr.
	 */
	public boolean isEitherOr() {
		return m_isEitherOr;
	}
	/**
	 * @param isEitherOr The isEitherOr to set.
	 */
	public void setEitherOr(boolean isEitherOr) {
		this.m_isEitherOr = isEitherOr;
	}
	
	public ListFieldDataSet getDataSet() {
		return m_dataSet;
	}
	public void setDataSet(ListFieldDataSet dataSet) {
		this.m_dataSet = dataSet;
	}
	public int getEitherOrItem() {
		return m_iEitherOrItem;
	}
	public void setEitherOrItem(int eitherOrItem) {
		this.m_iEitherOrItem = eitherOrItem;
	}
        
        public boolean isAllowAdd()
        {
            return m_allowAdd;
        }
    
    /**
     * Build a String with the list items not yet selected.
     * 
     * @return A String in the form <code>&quot;a;b;c;&quot;</code> containing
     *          all of the list items not yet selected.
     */
    public String getUnselectedValue()
    {
    	
    	// Returns every data set value not found among the ';'-separated selected values, each
    	// followed by ';': with items a, b, c and value "b" the result is "a;c;". m_dataSet must
    	// be non-null.
    	String vLs = getValue();
    	List selectedList = vLs == null ?
    			new ArrayList() : Arrays.asList(StringUtils.split(vLs, ';'));
    	
    	StringBuffer nSel = new StringBuffer();
    	for (int i = 0; i < m_dataSet.size(); i++)
    	{
    		try {
				if (!selectedList.contains(
						m_dataSet.getListItem(i).getValue()))
				{
				    nSel.append(m_dataSet.getListItem(i).getValue());
				    nSel.append(';');
				}
			} catch (Exception e) {
				// An item that throws still contributes a bare separator.
				nSel.append(';');
			}
    	}
    	return nSel.toString();
    }    
    
    	public void updateForChangedData() 
        {
    		super.updateForChangedData();

    		// refreshFilters can change the current list, and its CRC before and after shows
    		// whether it did.
    		if (m_dataSet != null && m_dataSet.getCurrentList() != null)
    		{
    			long oldCRC = m_dataSet.getCurrentList().getCRCValue();

    			m_dataSet.refreshFilters();

    			// On a change, or always for the lastKnownMasterListValue default, the old value
    			// (the complex data when complex) is set again and the list repopulated;
    			// getDefaultType must be non-null.
    			if (m_dataSet.getCurrentList().getCRCValue() != oldCRC || getDefaultType().equals("lastKnownMasterListValue"))
        		{
    				String oldValue = m_bComplex ? m_ComplexData : getValue();
                    setValue(oldValue);
        			populateList();
        		}
    		}
        }
        
        public void setAllowAdd(boolean allowAdd)
        {
            m_allowAdd = allowAdd;
        }

	/**
	 * @return the m_mandatoryValuesList
	 */
	public Vector getMandatoryValuesList() {
		return m_mandatoryValuesList;
	}

	/**
	 * @param valuesList the m_mandatoryValuesList to set
	 */
	public void setMandatoryValuesList(Vector valuesList) {
		m_mandatoryValuesList = valuesList;
	}

	/**
	 * Empty body, so calling it at this level has no effect.
	 */
	public void setValueFromList()
	{
	}

	/**
	 * @return the m_iLastIndex
	 */
	public int getLastIndex() 
	{
		return m_iLastIndex;
	}

	/**
	 * @param lastIndex the m_iLastIndex to set
	 */
	public void setLastIndex(int lastIndex) 
	{
		m_iLastIndex = lastIndex;
	}

	/**
	 * Only stored and returned by the accessors above.
	 */
	protected int m_iLastIndex;

	/**
	 * Add this value to the list of whittle values, i.e.
	 * the values to be whittled.
	 */
	public abstract void addToWhittleValueList(String value);
	
	/**
	 * Retrieve the list of whittle values, i.e. the values
	 * to be whittled.
	 */
	public abstract Vector getWhittledValueList();
	
	/**
	 * updateValue calls this for each data set index to decide which items enter the display and
	 * id strings.
	 */
	public abstract boolean isItemChecked(int m);
}
