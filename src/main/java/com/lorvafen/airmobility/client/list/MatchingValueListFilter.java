package com.lorvafen.airmobility.client.list;

import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * List Filter for matching the value(s) of another field.
 */
public class MatchingValueListFilter extends ListFilter
{
	protected String m_sSourceField;

	protected String m_sSourceFieldContentType;

	protected String m_sFilterFieldContentType;

	protected String[] m_saMatchValues;
	
	protected String[] m_saAlwaysShow;

	/**
	 * Constructor
	 */
	public MatchingValueListFilter()
	{
	}

	/**
	 * Constructor
	 */
	public MatchingValueListFilter(Hashtable attrValueTable)
	{
		super(attrValueTable);

		// Reads sourceField, sourceFieldContentType, filterFieldContentType and alwaysShow; both
		// content types default to "value".
		m_sSourceField = (String)m_attrValueTable.get("sourceField");
		
		m_sSourceFieldContentType = (String)m_attrValueTable.get("sourceFieldContentType");
		if (StringUtils.isEmpty(m_sSourceFieldContentType))
		{
			m_sSourceFieldContentType = "value";
		}

		m_sFilterFieldContentType = (String)m_attrValueTable.get("filterFieldContentType");
		if (StringUtils.isEmpty(m_sFilterFieldContentType))
		{
			m_sFilterFieldContentType = "value";
		}
		
		String alwaysShow = (String)m_attrValueTable.get("alwaysShow");
		if (!StringUtils.isEmpty(alwaysShow))
		{
			// Example: "A|B" gives {"A","B"}.
			m_saAlwaysShow = StringUtils.split(alwaysShow, '|');
		}
	}

	/**
	 * Update the match values for this filter.
	 * @param form
	 * @return
	 */
	public boolean updateMatchValues(AirMobilityForm form)
	{
		// Previous values are kept to report whether this update changed them.
		String[] sCurrentValues = m_saMatchValues;
		
		if (!StringUtils.isEmpty(m_sSourceField))
		{
			AirMobilityField sourceField = (AirMobilityField)form.getFieldByKey(m_sSourceField);
			// Without a source field on the form, the match values stay as they were.
			if (sourceField != null)
			{
				String sSourceFieldContentValue = null;
				// A content type other than "value" or "type" yields no source value, leaving only
				// the always-show values.
				if (m_sSourceFieldContentType.equals("value"))
				{
					sSourceFieldContentValue = sourceField.getValue();
				}
				else if (m_sSourceFieldContentType.equals("type"))
				{
					sSourceFieldContentValue = sourceField.getType();
				}

				Vector updatedValues = new Vector();

				// First, add the always show values to the collection of values
				if (m_saAlwaysShow != null)
				{
					for (int i=0; i<m_saAlwaysShow.length; i++)
					{
						updatedValues.addElement(m_saAlwaysShow[i]);
					}
				}

				// Next, add the value of the sourceField to the collection of values
				if (!StringUtils.isEmpty(sSourceFieldContentValue))
				{
					updatedValues.addElement(sSourceFieldContentValue);
				}

				// Empty check
				String[] newMatchValues = null;
				// No values gives null, which deactivates the filter.
				if (!updatedValues.isEmpty())
				{
					newMatchValues = new String[updatedValues.size()];
				    updatedValues.copyInto(newMatchValues);
				}

				// Update local values
				m_saMatchValues = newMatchValues;
			}
		}

        // Set the filter to active according to the numbers of match values
        m_isActive = (m_saMatchValues != null && m_saMatchValues.length > 0);

        // Example: alwaysShow "X" and source value "Y" give {"X","Y"}; items valued "Y" pass and
        // "Z" fail. The result is true when these differ from the values held on entry, per
        // StringUtils.areEqual.
        boolean areValuesChanged = !StringUtils.areEqual(sCurrentValues, m_saMatchValues);
		return areValuesChanged;
	}

    /**
     * Clear this filter.
     */
    @Override
    public void clear()
    {
        super.clear();
        
        // Dropping the values means the next update reports a change whenever any values return.
        setMatchValues(null);
    }

    /* (non-Javadoc)
     * @see com.lorvafen.airmobility.client.list.ListFilter#passesTypeFilter(com.lorvafen.airmobility.client.list.ListItem, int)
     */
    @Override
    protected boolean passesTypeFilter(ListItem listItem, int index)
    {
    	boolean passesFilter = true;
    	
        // Without match values every item passes.
        if (m_saMatchValues != null && m_saMatchValues.length != 0)
        {
            String itemFilterValue = null;
            // A filter content type other than "value" or "type" leaves no value to compare, so
            // the item fails.
            if (m_sFilterFieldContentType.equals("value"))
            {
                itemFilterValue = listItem.getValue();
            }
            else if (m_sFilterFieldContentType.equals("type"))
            {
                itemFilterValue = listItem.getType();
            }
            
            // Items without a value to compare do not pass
            passesFilter = false;
            if (!StringUtils.isEmpty(itemFilterValue))
            {
            	for (int i=0; i<m_saMatchValues.length; i++)
            	{
            		String matchValue = m_saMatchValues[i];
            		if (itemFilterValue.equals(matchValue))
            		{
            			passesFilter = true;
            			break;
            		}
            	}
            }
        }

        return passesFilter;
    }
    
	/**
	 * @return the m_saMatchValues
	 */
	public String[] getMatchValues()
	{
		return m_saMatchValues;
	}

	/**
	 * @param matchValues the m_saMatchValues to set
	 */
	public void setMatchValues(String[] matchValues)
	{
		m_saMatchValues = matchValues;
	}

	/**
	 * Match values change only through updateMatchValues, not on refresh.
	 */
	@Override
	public void refreshFilter()
	{
	}
}
