package com.lorvafen.airmobility.client.list;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The ListItem class represents a single row in a list view.
 */
public class ListItem
{
	/**
	 * User visible string
	 */
	public String m_sDisplayText;
	
	/**
	 * NON User visable string
	 */
	public String m_sIdValue;

	/**
	 * List item type
	 */
	public String m_sType;

	/**
	 * List item informational text
	 */
	public String m_sInfo;

	/**
	 * user tag
	 */
	public String m_TaskId;

	public String m_Action;

	public String m_ActionId;

	public String m_coodinates;
	
	/**
	 * Icon / logo
	 */
	public String m_iconText;
	
	/**
	 * Icon / logo color
	 */
	public String m_iconColor;
	/**
	 * Icon / logo id
	 */
	public String m_iconId;
	
	/**
	 * Right text
	 */
	public String m_countText;
	
	/**
	 * color
	 */
	public String m_color;
	
	/**
	 * Image color
	 */
	public String m_imageColor;
	
	/**
	 * Image id
	 */
	public int m_imageId;
	
	/**
	 * High text
	 */
	public String m_scaleHighText;

	/**
	 * Medium text
	 */
	public String m_scaleMediumText;

	/**
	 * Low text
	 */
	public String m_scaleLowText;


    /**
     * List item default mark
     */
    public boolean m_isDefault = false;

    /**
	 * Attribute name value pair table
	 */
	public Hashtable m_attrTable = new Hashtable();
	
	/**
	 * List of field keys that enable this ListItem to display.
	 */
	public Vector m_showOnFieldList = null;

	/**
	 * List of field keys that disable this ListItem to not display.
	 */
	public Vector m_hideOnFieldList = null;

	/**
	 * List of completed task ids that hide this ListItem once all are completed.
	 */
	public ArrayList<String> m_HideOnCompletedTasks = null;	
	
	/**
	 * required
	 */
	public boolean m_isRequired = false;

	/**
	 * users count value
	 */
	public Long m_count = null;

	/**
	 * users scale value
	 */
	public Long m_scale = null;

	/**
	 * resources id value
	 */
	public Long m_resourceId = null;

	public boolean m_setResourceOpened = false;
	
	public Long m_setScale = null;
	
	public Long m_setCount = null;
	
	public boolean m_setChecked = false;
	
    /**
     * was this item submitted
     */
    public boolean m_wasSubmitted = false;

    /**
     * is this item an either-or item.  Means checking it will branch to a resource
     */
    public boolean m_isEitherOrItem = false;

    /**
	 * Constructor
	 */
	public ListItem()
	{
		// With no id, getValue falls back to the display text.
		m_sIdValue = null;
	}
	/**
	 * @param displayText
	 */
	public ListItem(String displayText)
	{
		setDisplayText(displayText);
		m_sIdValue = null;
	}

	/**
	 * @param displayText
	 * @param Id
	 */
	public ListItem(String displayText, String Id)
	{
		setDisplayText(displayText);
		m_sIdValue = Id;
	}

	/**
	 * @param items
	 */
	public void setShowOnFieldList(Vector items)
	{
		m_showOnFieldList = items;
	}

	/**
	 * @return
	 */
	public Vector getShowOnFieldList()
	{
		return m_showOnFieldList;
	}

	/**
	 * @param items
	 */
	public void setHideOnFieldList(Vector items)
	{
		m_hideOnFieldList = items;
	}

	/**
	 * @return
	 */
	public Vector getHideOnFieldList()
	{
		return m_hideOnFieldList;
	}

	/**
	 * Get the specified attribute value
	 * @param attribute
	 * @return
	 */
	public String getAttribute(String attribute)
	{
		// Missing attributes give null; a non-String value stored in the table throws
		// ClassCastException.
		String attrValue = (String) m_attrTable.get(attribute);
		return attrValue;
	}

	/**
	 * Set the specified attribute value
	 * @param attribute
	 * @param value
	 */
	public void setAttribute(String attribute, String value)
	{
		// Hashtable rejects a null attribute or value with NullPointerException.
		m_attrTable.put(attribute, value);
	}

	/**
	 * @return value
	 */
	public String getValue()
	{
		// Use the id if present, otherwise look for the display text.
		if (StringUtils.isEmpty(m_sIdValue))
		{
			// Example: id null with display "Red" gives "Red"; id "R1" gives "R1". Filters and
			// lookups compare this value.
			return getDisplayText();
		}
		else
		{
			return m_sIdValue;
		}
	}

	/**
	 * get text to display
	 * @return
	 */
	public String getDisplayText()
	{
		return m_sDisplayText;
	}
	
	/**
	 * set text to display
	 * @param text
	 */
	public void setDisplayText(String text)
	{
		m_sDisplayText = text;
	}

	/**
	 * get item type
	 * @return
	 */
	public String getType()
	{
		return m_sType;
	}

	/**
	 * set item type
	 * @param type
	 */
	public void setType(String type)
	{
		m_sType = type;
	}

	/**
	 * get task id
	 * @return
	 */
	public String getTaskId()
	{
		return m_TaskId;
	}	
	/**
	 * set task id
	 * @param taskId
	 */
	public void setTaskId(String taskId)
	{
		m_TaskId = taskId;
	}	
	
	/**
	 * get information text
	 * @return
	 */
	public String getInfo()
	{
		return m_sInfo;
	}

	/**
	 * set information text
	 * @param text
	 */
	public void setInfo(String text)
	{
		m_sInfo = text;
	}

	/**
	 * get default mark
	 * @return
	 */
	public boolean isDefault()
	{
		return m_isDefault;
	}

	/**
	 * set default mark
	 * @param mark
	 */
	public void setDefault(boolean mark)
	{
		m_isDefault = mark;
	}
}
