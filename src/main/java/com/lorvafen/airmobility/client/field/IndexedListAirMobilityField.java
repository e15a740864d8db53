/*
 * Implements a form field whose value is picked from a keyed data set of choice lists, with
 * subclasses providing the on-screen list, the selected index, the reload request and the storage
 * of whittled values. initialize reads the field's attributes, hooks this field to a master field
 * and to the form's next listeners, and may pick a choice set at once. updateChoices picks the
 * active choice set from another field's value or a global key, and selectChoiceSet repopulates
 * the list when the key is taken. setValue maps a value string to a list index and then notifies
 * dependent lists, clears lower-level fields and updates the form's master key. handleNext,
 * afterSubmission and ListFormCompleted react to form navigation, submission and finished
 * sub-forms.
 */
package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.ValidationRequirement;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.FormCommandListener;
import com.lorvafen.airmobility.client.form.RepeatingSequence;
import com.lorvafen.airmobility.client.form.RepeatingSequenceItem;
import com.lorvafen.airmobility.client.list.KeyedIndexedList;
import com.lorvafen.airmobility.client.list.KeyedList;
import com.lorvafen.airmobility.client.list.ListFieldDataSet;
import com.lorvafen.airmobility.client.list.ListItem;
import com.lorvafen.airmobility.client.list.ListItemCollection;
import com.lorvafen.airmobility.client.list.PopulatableList;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Subclasses supply populateList, setCurrentIndexValue, getCurrentIndexValue, reloadForm, the
 * whittle list methods and showAdditionalInfo; the logic here calls them and never draws anything
 * itself.
 */
public abstract class  IndexedListAirMobilityField extends AirMobilityField implements KeyedIndexedList, PopulatableList, FormCommandListener
{
    /**
     * Must be set through setDataSet before addItemToList, selectChoiceSet, getUnselectedValue or
     * getReviewValue run, because those use it without a null check.
     */
    protected ListFieldDataSet  m_dataSet;
    /**
     * Holds the selected value; getValue turns null into "", and setValue compares against this to
     * decide whether to notify anyone.
     */
    protected String            m_sValue;
    /**
     * The value at the last reload; handleNext skips a reload while the current value still equals
     * it.
     */
    protected String            m_sLastReloadValue;
    protected boolean           m_hasAdditionalInfo = false;
    protected boolean           m_isWhittleMode = false;
    /**
     * Only when this is set does ListFormCompleted track the completion of required items.
     */
    protected boolean           m_isFormList = false;
    protected String            m_unselectedValue;
    protected int               m_ItemCount = 0;
    /**
     * Lowered by ListFormCompleted as required items are submitted; isRequired stays true while it
     * is above zero.
     */
    protected int               m_RequiredItemCount = 0;
    /**
     * Reset to null on every initialize.
     */
    protected String            m_FieldInfo = null;
    public boolean              m_IsActionList = false;
	public boolean m_hasTasksToComplete = false;
    
    public IndexedListAirMobilityField(long id, long templateId, String label,
        boolean required, String defaultValue)
    {
        super(id, templateId, label, required);
        setDefaultValue(defaultValue);
    }
    
    @Override
	public void setIsActionList(boolean isActionList)
    {
    	m_IsActionList = isActionList;
    }
    
    @Override
	public void setHasTasksToComplete(boolean has)
    {
    	m_hasTasksToComplete = has;
    }
    
    @Override
	public String getFieldInfo()
    {
    	return m_FieldInfo;
    }
    
    public void handleChange()
    {
    	// The attribute must be exactly "true" here, unlike whittleMode, which is trimmed and
    	// case-insensitive. With this field at clear level 3, a field at level 1 is reset and one
    	// at level 3 is kept.
    	String clearOnChange = getAttribute("clearFieldsOnChange");
        if((clearOnChange != null) && (clearOnChange.equals("true")))
        {
            for(int i = 0; i < m_form.size(); i++)
            {
                if((m_form.getField(i) != this) && (m_form.getField(i).getClearLevel() < this.getClearLevel()))
                    m_form.getField(i).reset();
            }
        }
    }
    
    public String getSubmissionValueNode() 
    {
    	String submissionValue;
    	
        // A hidden field, or a field in a hidden group, always submits an empty value.
        if(isHidden() || getGroup().isHidden())
        	submissionValue = "";
        else
        	submissionValue = getSubmissionValue();
        
        // For a value of "12" this builds <Value listItemIds="12">12</Value>; an empty value gives
        // <Value></Value>.
        StringBuffer newTag = new StringBuffer("<Value");

        // only add list items if selected
        if(!StringUtils.isEmpty(submissionValue))
        {
            newTag.append(" listItemIds=\"");
            newTag.append(submissionValue);
            newTag.append("\">");
            newTag.append(submissionValue);                    
        }
        else
        {
        	newTag.append(">");
        }

        newTag.append("</Value>");
        
        return newTag.toString();
    }
    
    public void initialize()
    {
        // see if we have a whittle mode setting
        String isFormListAttrib = getAttribute("whittleMode");
        m_isWhittleMode = (isFormListAttrib != null) && isFormListAttrib.trim().equalsIgnoreCase("true");

        // Has to follow the whittleMode read above, since removeWhittledValues does nothing unless
        // that flag is set.
        removeWhittledValues();
        
        isFormListAttrib = getAttribute("isFormList");
        m_isFormList =  isFormListAttrib != null ? isFormListAttrib.equals("true") : false;

        String selectOnValue = getAttribute("selectOnValue");

        if(!StringUtils.isEmpty(selectOnValue))
        {
            // The attribute is split on ';' and must hold at least two tokens, the second being
            // the master field's key. For "x;country", the field keyed "country" gets this field
            // as a listener, so its setValue calls updateChoices here.
            String targetParams [] = StringUtils.split(selectOnValue, ';');
            AirMobilityField masterListField = (AirMobilityField)m_form.getFieldByKey(targetParams[1]);
            
            if(masterListField != null)
                masterListField.addKeyedListListener(this);
        }
        
        String reloadOnChange = getAttribute("reloadFormOnChange");
        String reloadURL = getAttribute("reloadFormUrl");

        // Registering as an on-next listener is what makes the form call handleNext when the user
        // moves on.
        if(reloadOnChange != null && reloadOnChange.toLowerCase().trim().equals("true") &&
            !StringUtils.isEmpty(reloadURL))
            m_form.addOnNextListener(this);

        if(!StringUtils.isEmpty(getAttribute("choiceSetSelectionKey")))
            updateChoices();

        m_FieldInfo = null;

        // The superclass initialize runs only after this field's own attributes and listeners are
        // set up.
        super.initialize();
    }
    
    public void enterField()
    {
        super.enterField();
        
        // Choices are re-evaluated on every entry, so they follow any change to the master field
        // or global key.
        updateChoices();
    }
    
    public void setValueToDefault()
    {
        super.setValueToDefault();
    }

    public void addItemToList(String dataValue, String displayText)
    {
        // The client factory takes the display text first and the data value second.
        m_dataSet.addListItem(m_form.getApplication().getClientFactory().createListItem(displayText, dataValue));
    }

	public void rsItemAdded(RepeatingSequence rs, RepeatingSequenceItem rsItem)
	{
		super.rsItemAdded(rs, rsItem);

		// update our lists
        String rsValue = rs.getNewItemDisplay(getAttribute("repeatingSequenceValueMask"));

        if(!StringUtils.isEmpty(rsValue))
        {
            // Items from a repeating sequence get the value "rs_" plus the item id, so item 7
            // becomes "rs_7"; the list is redrawn at once.
            addItemToList("rs_" + rsItem.getItemId(), rsValue);

            populateList();
        }
	}
	
    public abstract void populateList();
    public void setValueFromList()
    {
    }
    public abstract void setCurrentIndexValue(int index);
    
    /**
     * Returns true only when a reload was started; it acts only while the form is leaving this
     * field's own group.
     */
    public boolean handleNext(AirMobilityForm form, AirMobilityFieldGroup curGroup, AirMobilityFieldGroup nextGroup)
    {
        if(curGroup == getGroup())
        {
            String currentValue = getValue();

            // make sure the field value has changed since the last reload
            if(currentValue != null && m_sLastReloadValue != null && m_sLastReloadValue.equals(currentValue))
                return false;
            
            String reloadOnChange = getAttribute("reloadFormOnChange");
            String reloadURL = getAttribute("reloadFormUrl");

            if(reloadOnChange != null && reloadOnChange.toLowerCase().trim().equals("true") &&
                !StringUtils.isEmpty(reloadURL))
            {		
                String transmitFieldValueList = getAttribute("fieldsToTransmitOnReload");

                // The reload URL carries the form id as applicationId, then every submission
                // parameter pair as name and value, then the chosen field values.
                String masterFieldURL = StringUtils.addURLParameter(reloadURL, "applicationId", ((Long)m_form.getId()).toString());

                Vector submissionParameters = m_form.getApplication().getSubmissionParameters();

                for(int i = 0; i < submissionParameters.size(); i++)
                {
                    String [] passThrough = (String [])submissionParameters.elementAt(i);

                    masterFieldURL = StringUtils.addURLParameter(masterFieldURL, passThrough[0], passThrough[1]);
                }

                // add any fields that we need to transmit                
                if(!StringUtils.isEmpty(transmitFieldValueList))
                {
                    // Keys are separated by '|' and only fields with non-empty values are sent, so
                    // with "a|b", a holding "5" and b empty, only a=5 is added.
                    String tokens [] = StringUtils.split(transmitFieldValueList, '|');

                    for(int i = 0; i < tokens.length; i++)
                    {
                        AirMobilityField field = m_form.getFieldByKey(tokens[i]);

                        if(field != null && !StringUtils.isEmpty(field.getValue()))
                            masterFieldURL = StringUtils.addURLParameter(masterFieldURL, tokens[i], field.getValue());
                    }
                }

                // add any field values that we need to preserve
                String fieldValueList = getAttribute("fieldsToPreserveOnReload");
                // Stays null when the attribute is empty, becomes "" when no listed field has a
                // value, and otherwise looks like "a;5|c;x", with the trailing '|' cut off.
                String tokenList = null;
                
                if(!StringUtils.isEmpty(fieldValueList))
                {
                	StringBuffer tokens = new StringBuffer();
                	String keyValueList [] = StringUtils.split(fieldValueList, '|');
                	
                	for(int i = 0; i < keyValueList.length; i++)
                	{
                		AirMobilityField field = m_form.getFieldByKey(keyValueList[i]);
                		
                		if(field != null)
                		{
                			String value = field.getValue();
                			
                			if(!StringUtils.isEmpty(value))
                			{
                				tokens.append(keyValueList[i]);
                				tokens.append(';');
                				tokens.append(value);
                				tokens.append('|');
                			}
                		}
                	}
                
                	tokenList = tokens.toString();
                	
                	if(tokenList.length() > 0)
                		tokenList = tokenList.substring(0, tokenList.length() - 1);
                }

                String transmitID = getAttribute("groupToDisplayOnReload");
                reloadForm(masterFieldURL, tokenList, transmitID);
                
                // Recorded after the request so that going next again with the same value does not
                // reload.
                m_sLastReloadValue = currentValue;
                
                return true;
            }
        }
        else
            return false;
        
        return false;
    }
    
    public abstract void reloadForm(String url, String passBack, String groupID);
    
    public void postInitialize()
    {
    }
    
    public void afterSelectChoiceSet()
    {
    }

    public void updateChoices()
    {
        // see if we need to update our table values based off of another field
        String selectOnVal = getAttribute("selectOnValue");

        if(!StringUtils.isEmpty(selectOnVal))
        {
            // The selectOnValue string is resolved by the form; an empty answer leaves the current
            // choice set untouched.
            String selectKey = m_form.queryValue(selectOnVal);

            if(!StringUtils.isEmpty(selectKey))
                selectChoiceSet(selectKey);
        }
        else
        {
            String keyName = getAttribute("choiceSetSelectionKey");

            if(!StringUtils.isEmpty(keyName))
            {
                String keyValue = FormsManager.getGlobalKeyValue(keyName);
                if(!StringUtils.isEmpty(keyValue))
                    selectChoiceSet(keyValue);
                else
                	selectChoiceSet(m_dataSet.getDefaultKey() != null ? m_dataSet.getDefaultKey() : "");
            }
        }
        
        // The empty flag is recomputed after every choice update, whether or not a new set was
        // selected.
        m_isEmpty = m_dataSet == null || m_dataSet.isEmpty();

    }
    
    public void selectChoiceSet(String defKey)
    {
        // The list is repopulated only when setCurrentKey returns true.
        if(m_dataSet.setCurrentKey(m_form.getApplication(), defKey))
        {
            afterSelectChoiceSet();
            populateList();
        }
    }

    public void updateForChangedData()
    {
        super.updateForChangedData();
        
        if(m_dataSet != null && m_dataSet.getCurrentList() != null)
        {
            String value = getValue();
        	// The current list's CRC is taken before the filters are refreshed and compared after.
        	// Only when it differs is the list rebuilt, and the value saved beforehand is set
        	// again so setValue can find its new index.
        	long crc = m_dataSet.getCurrentList().getCRCValue();

            m_dataSet.refreshFilters();
            
            if(m_dataSet.getCurrentList().getCRCValue() != crc)
            {
        		populateList();
                setValue(value);
            }
        }
    }

    /**
     * Returns null when there is nothing to offer. Each command entry holds a label and a key, and
     * entries for the active key are skipped; the result {"selectChoiceSet", label, key} is what
     * performAction later reads, with the key at index 2.
     */
    public Vector getAdditionalActions()
    {
        Vector v = null;

        // add any other lists that we can select
        if(m_dataSet != null && m_dataSet.getCommandList() != null)
        {
            for(int i = 0; i < m_dataSet.getCommandList().size(); i++)
            {
                String action [] = (String []) m_dataSet.getCommandList().elementAt(i);

                if(m_dataSet.getCurrentKey() == null || !m_dataSet.getCurrentKey().equals(action[1]))
                {
                    if(v == null)
                        v = new Vector();

                    v.addElement(new String[] {"selectChoiceSet", action[0], action[1]});
                }
            }
        }

        return v;
    }

	public void performAction(String [] action)
	{
		if (action[0].equals("selectChoiceSet"))
		{
	        selectChoiceSet(action[2]);
	        m_form.refereshGroupDisplay();
		}
		else if(action[0] != null && action[0].equals("update"))
		{
			// The "update" action only shows the update sequence when one exists.
			if(m_updateSequence != null)
				m_updateSequence.show();
		}
	}
    
	public void afterSubmission()
	{
		super.afterSubmission();
		
	    // The current index is read before the item is removed and the list is repopulated, so a
	    // submitted value cannot be picked again and is stored for removeWhittledValues to filter
	    // on the next initialize.
	    if(m_isWhittleMode)
	    {
	    	String value = getValue();
	    	
	    	if(!StringUtils.isEmpty(value))
	    	{
	    		addToWhittleValueList(value);
	    		
	    		int curIndex = getCurrentIndexValue();    	
	    		m_dataSet.removeListItem(curIndex);

	    		populateList();
	    	}
	    }            
	}
	
    public synchronized void removeWhittledValues()
    {
        if(m_isWhittleMode && m_dataSet != null)
        {
        	Vector vFilterVector = getWhittledValueList();
        	
        	m_dataSet.removeValues(vFilterVector);
        }
    }

    public abstract void addToWhittleValueList(String value);
    public abstract Vector getWhittledValueList();

    public String getValue()
    {
        return m_sValue != null ? m_sValue : "";
    }
    
    public String getUnselectedValue()
    {
    	// The current value is split on ';', so several selected values are honoured. With items
    	// A, B and C and a value of "A", the result is "B;C;".
    	List alreadySelectedList = Arrays.asList(StringUtils.split(this.getValue(), ';'));
    	StringBuffer unselectedValue = new StringBuffer();
    	int count = 0;
    	
    	for(int i=0;i<m_dataSet.size();i++)
    	{
    		try
    		{	
    			if(!alreadySelectedList.contains(m_dataSet.getListItem(i).getValue()))
    		    {
    				unselectedValue.append(m_dataSet.getListItem(i).getValue());
    				unselectedValue.append(';');
    				count++;
    			
    				// count is checked after it is increased, so at most 501 values are collected.
    				if(count>500)
    				{
    					break;
    				}
    			}
    		}
		    catch(Exception e)
		    {
		    	// An item that throws while being read adds a lone ';' in its place.
		    	unselectedValue.append(';');
		    }
    	}
    	
    	return unselectedValue.toString();
    }
    
    public boolean isRequired()
    {
    	// A field flagged required with no items is not required, but a single unsubmitted
    	// required item makes it required even when the flag is off.
    	return (m_isRequired && m_ItemCount > 0) || m_RequiredItemCount > 0;
    }
    
    public String validateForCurrentIndex(AirMobilityField field)
    {
        // The key is built as formId_templateId_fieldId, for example 4_9_12. The table found under
        // it is then looked up by this field's current value to get the rule for the other field;
        // "" is returned when there is no rule.
        String key = Long.toString(field.getForm().getId()) + "_" + Long.toString(field.getTemplateId()) +
        	"_" + Long.toString(field.getId());

        Hashtable indexList = m_dataSet.getValidationIndexTable();

        if(indexList != null)
        {
            Hashtable testFieldInfo = (Hashtable)indexList.get(key);

            if(testFieldInfo != null)
            {
                ValidationRequirement r = (ValidationRequirement) testFieldInfo.get(getValue());

                if(r != null)
                    return r.validate(field.getValue());
            }
        }
        
        return "";
    }

    public String getType()
    {
        String type = "";
        
        if(m_dataSet != null)
        {
            // Gives the type of the selected item, or "" when nothing valid is selected or the
            // item has no type.
            int curIndex = getCurrentIndexValue();
        
            if(curIndex >=0 && m_dataSet.size() > curIndex)
            {
                String s = m_dataSet.getListItem(curIndex).getType();

                if(!StringUtils.isEmpty(s))
                    type = s;
            }
        }
                
        return type;
    }

    public abstract int getCurrentIndexValue();
    
    public String getReviewValue()
    {
        // The display text of the selected item, or "" when the index is out of range.
        int curIndex = getCurrentIndexValue();
        
        if(curIndex >=0 && m_dataSet.size() > curIndex)
            return m_dataSet.getListItem(curIndex).getDisplayText();

        return "";
    }

    public void setValue(String sVal)
    {
    	boolean found = false;
    	
    	// look through our index list and select the proper item
    	if(!StringUtils.isEmpty(sVal) && m_dataSet != null && !StringUtils.isEmpty(sVal))
    	{
    		for(int i = 0; i < m_dataSet.size(); i++)
    		{
    			ListItem item = m_dataSet.getListItem(i);
    			
    			if(item.getValue() != null && item.getValue().equals(sVal))
    			{
    				setCurrentIndexValue(i);
    				found = true;
    				break;
    			}
    		}
    	}
    	
    	// When nothing matches in a non-empty data set, the selection is cleared with index -1,
    	// even if the stored value stays the same.
    	if(!found && m_dataSet != null && !m_dataSet.isEmpty())
    		setCurrentIndexValue(-1);

    	if(!StringUtils.areEqual(sVal, m_sValue))
    	{
    		// The new value is stored before listeners run, so dependent lists that read this
    		// field's value see the new one.
    		m_sValue = sVal;
    		
    		for(int i = 0; i < m_keyedListListenerList.size(); i++)
    			((KeyedList)m_keyedListListenerList.elementAt(i)).updateChoices();
    		
    		handleChange();
    		
            // handle notification of master lists
            if(isMasterList())
                m_form.setCurrentMasterListKey(m_sValue, this); 
    	}
    }
    
    /**
     * Matches the item whose id equals the sequence id and whose task id is the same, both null or
     * equal. The first match that is required and not yet submitted is marked submitted, lowers
     * the required count, repopulates the list and returns true.
     */
    public boolean ListFormCompleted(Long sequenceId, String taskId)
    {
    	if(m_isFormList)
    	{
    		ListItemCollection currentCollection = m_dataSet.getCurrentList();
    		
    		if(currentCollection == null)
    			return false;
    		
    		Vector listItems = currentCollection.getList();
    		
    		if(listItems == null)
    			return false;

    		for(Enumeration listItemEnumeration = listItems.elements();listItemEnumeration.hasMoreElements();)		
    		{
    			ListItem listItem = (ListItem)listItemEnumeration.nextElement();

    			if (listItem.m_sIdValue.equals(Long.toString(sequenceId)) && 
    				(listItem.getTaskId() == taskId || (listItem.getTaskId() != null && listItem.getTaskId().equals(taskId))))
    			{
    				if(listItem.m_isRequired && !listItem.m_wasSubmitted)
    				{
    					listItem.m_wasSubmitted = true;
    					m_RequiredItemCount--;
    					populateList();
    					return true;
    				}
    			}
    		}
    	}
   	else if(m_hasTasksToComplete)
    		updateForChangedData();
    	
    	return false;
    }
    
    public void launchForm()
    {
        super.launchForm();
        
        // The list is repopulated after the superclass launches the form.
        populateList();
    }

    public boolean hasAdditionalInfo() 
    {
        return m_hasAdditionalInfo;
    }
    
    public void setHasAdditionalInfo(boolean hasAdditionalInfo) 
    {
        m_hasAdditionalInfo = hasAdditionalInfo;
    }
    
    public abstract void showAdditionalInfo();

	/**
	 * @return Returns the list data set.
	 */
	public ListFieldDataSet getDataSet()
	{
		return m_dataSet;
	}

	/**
	 * @param dataSet The data set to set.
	 */
	public void setDataSet(ListFieldDataSet dataSet)
	{
		m_dataSet = dataSet;
	}

	/**
	 * @return Returns the m_sLastReloadValue.
	 */
	public String getLastReloadValue()
	{
		return m_sLastReloadValue;
	}

	/**
	 * @param loadValue The m_sLastReloadValue to set.
	 */
	public void setLastReloadValue(String loadValue)
	{
		m_sLastReloadValue = loadValue;
	}

	/**
	 * @return the m_isWhittleMode
	 */
	public boolean isWhittleMode()
	{
		return m_isWhittleMode;
	}
}
