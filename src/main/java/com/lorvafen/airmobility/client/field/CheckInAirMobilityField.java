package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.utils.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;

/// <summary>
/// The CheckInAirMobilityField is a form field used to track check-ins for events.  The field can track store chain-store-number information collecting from 
/// barcode scans when a barcode field is present on the form as well as capture free text names when an event attendee does not have an loyalty card.  
/// This field is displayed as a report grid of attendance.
/// </summary>
/*
	<CheckIn FieldId='{0C9E8126-E694-4C94-A685-6557786931B0}' ParentGroupId='{1BB57FEF-38C7-4D00-9B79-F5F2D49FCB8F}' Name='Check-In'/>
 */

public abstract class CheckInAirMobilityField extends AirMobilityField
{
	/**
	 * Holds the full comma-delimited row for each named attendee. Anonymous check-ins are never
	 * stored here; they are only counted.
	 */
	private ArrayList<String> m_Attendees = new ArrayList<String>();
	/**
	 * Keys are "chain_store", with the store part left empty when it is zero. Values are the
	 * number of anonymous check-ins for that key.
	 */
	private HashMap<String, Integer> m_ChainStoreAnonymousCount = new HashMap<String, Integer>();
	/**
	 * Total of all anonymous check-ins. The add and remove methods update it together with the
	 * per-key map.
	 */
	private int m_AnonymousCount = 0;
	
	public CheckInAirMobilityField(long id, long parentGroupId, String prompt, boolean isRequired)
    {
    	super(id, parentGroupId, prompt, isRequired);
    }

	/// <summary>
	/// Called whenever a form is loaded to enable any one time initialization that might be required by the field.
	/// </summary>
    @Override
    public void initialize()
    {
    	super.initialize();

    	m_Attendees.clear();
    	m_ChainStoreAnonymousCount.clear();
    	m_AnonymousCount = 0;
    }

	/// <summary>
	/// Informs the field that the user is exiting the form (allowing the field to perform any cleanup as required).
	/// </summary>
    @Override
    public void exitForm()
    {
    	super.exitForm();
    	m_Attendees.clear();
    	m_ChainStoreAnonymousCount.clear();
    	m_AnonymousCount = 0;
    }

    public ArrayList<String> GetAttendeeList()
    {
    	return m_Attendees;
    }

	/// <summary>
	/// Sets the value of the CheckIn field for the form. Used when loading a previously existing form from disk or assigning a field 
	/// from a form's filler data (alias and device metadata).
	/// </summary>
	/// <param name="value"> Data element from the form payload XML file containing the value or values for this field. </param>
	/// <remarks> The CheckInAirMobilityField is a report grid field where each column is serialized per row and each row is delimited by ‘\n’ to create a single field/template value.  
	/// Rows are additionally comma delimited with each column label included in a header node for each row grid field within the form.
	/// 
	/// Attendee Allias,AttendeeGuid,TrackGroupGuid,StoreNumber,ChainId,Email,Telephone,CardNumber,Employee
	/// Anonymous Attendee,,,,,,,,,,,,,,,,,,,,,
	/// </remarks>
    @Override
    public void setValue(String value)
    {
    	String[] lines;
    	m_Attendees.clear();
    	m_ChainStoreAnonymousCount.clear();
    	m_AnonymousCount = 0;

    	// Each LF delimited piece represents a previously saved grid row
    	lines = value.split("\n");
    	for (String attendee : lines)
    	{
    		// Each comma delimited piece represents a previously saved grid cell; "\," is a comma
    		// inside a cell.
    		String[] items = attendee.split("(?<!\\\\),");
    		// Rows with fewer than 8 cells are dropped. This includes the single empty row
    		// produced when value is empty.
    		if (items.length >= 8)
    		{
    			// Anonymous attendee names in the loyalty card column have no alias or loyalty guid in the next column and are children of a store/chain
    			if (StringUtils.isEmpty(items[7]))
    			{
    				// Column 4 holding "0" becomes empty, so cells "12" and "0" give the key
    				// "12_".
    				String key = items[3] + "_" + ("0".equals(items[4]) ? "" : items[4]);
    				if (m_ChainStoreAnonymousCount.containsKey(key))
    				{
    					int cnt = m_ChainStoreAnonymousCount.get(key);
    					m_ChainStoreAnonymousCount.put(key, cnt+1);
    				}
    				else
    					m_ChainStoreAnonymousCount.put(key, 1);
    				m_AnonymousCount++;
    			}
    			else
    				m_Attendees.add(attendee);
    		}
    	}
    }

	/// <summary>
	/// Retrieves the CheckIn field value (encoded list of all check-ins) for the field.
	/// </summary>
	/// <returns> A string containing a list of all attendees for an event. </returns>
    @Override
    public String getSaveValue()
    {
    	// Named rows are written first, then one row per anonymous check-in. Every row ends with
    	// "\n".
    	String fieldValue = "";
    	 
    	// Write list of attendees...
    	for (String attendee : m_Attendees)
    		fieldValue = fieldValue + attendee + "\n";
    	
    	// Serialize Anonymous Attendees
    	if (m_ChainStoreAnonymousCount != null && !m_ChainStoreAnonymousCount.isEmpty())
    	{
    		for (String key : m_ChainStoreAnonymousCount.keySet())
    		{
    			if (!StringUtils.isEmpty(key))
    			{
    				Integer count = m_ChainStoreAnonymousCount.get(key);
    				// The -1 limit keeps a trailing empty part, so "12_" splits into "12" and ""
    				// and passes the length check.
    				String keys[] = key.split("_",-1);
    				if (keys.length < 2)
    					continue;
    				
    				if (keys[0].equals("0"))
    					keys[0] = "";
    				if (keys[1].equals("0"))
    					keys[1] = "";
    				// For example, key "12_34" with a count of 2 writes ",,,12,34,,,,,,1" twice.
    				String attendee = ",,," + keys[0] + "," + keys[1] + ",,,,,,1"; 

    				for (int i=0; i<count; i++)
        				fieldValue = fieldValue + attendee + "\n";
    			}
    		}
    	}

    	return fieldValue;
    }
      
	/// <summary>
	/// Retrieves the ‘<Value/>’ field value node for the field for populating form payload XML.
	/// </summary>
	/// <returns> A string containing the ‘<Value/>’ node for the XML form payload. </returns>
    @Override
    public String getSubmissionValueNode()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("<Value");
    	String valueNodeAttributes = getSubmissionValueNodeAttributes ();
    	if (!StringUtils.isEmpty(valueNodeAttributes))
    	{
    		sb.append(" ");
    		sb.append(valueNodeAttributes);
    	}
    	sb.append(">");
    	
    	// A hidden field or hidden group still writes the Value node and its attributes, but with
    	// no content.
    	if (!isHidden() && !getGroup().isHidden())
    	{
	    	String saveValue = getSaveValue();
	    	sb.append(XMLUtils.formatXmlString(saveValue));
    	}
    	sb.append("</Value>");
	      
    	return sb.toString();
    }
     
	/// <summary>
	/// Retrieves the review string value for the field for displaying a list of completed and validated fields in the form review screen.
	/// </summary>
	/// <returns> A value indicating the completion status of the field for the review screen. </returns>
    @Override
    public String getReviewValue()
    {
    	// The review count includes anonymous check-ins, so 3 named rows plus 2 anonymous give "5
    	// Attendees".
    	return Integer.toString(m_Attendees.size() + m_AnonymousCount) + " Attendees";
    }

	/// <summary>
	/// Retrieves the non-serialized value for a field.  Used by the form to set the values of a group field and performing text 
	/// substitutions of display data based on field values (such as the display of a count of items selected in a pick list).
	/// </summary>
	/// <returns> The number of attendees, or null when there are none. </returns>
    @Override
	public String getValue()
    {
	   	int count = m_Attendees.size() + m_AnonymousCount;
		// Zero attendees gives null rather than "0".
		return (count == 0 ? null : Integer.toString(count));
	}
	
	/**
	 * Returns the field's own map, so changes made by callers alter what getSaveValue writes.
	 */
	public HashMap<String, Integer> GetChainStoreAnonymousInfo()
	{
		return m_ChainStoreAnonymousCount; 
	}

	public int GetAnonymousCount(long chainId, long storeId)
	{
		String key = Long.toString(chainId) + "_" + (storeId == 0 ? "" : Long.toString(storeId));
		if (m_ChainStoreAnonymousCount.containsKey(key))
			return m_ChainStoreAnonymousCount.get(key);
		else
			return 0;
	}

	/**
	 * Subtracts count from both the key's count and the total. Once the key's count is zero or
	 * less, the key is removed and 0 is returned. A missing key changes nothing.
	 */
	public int RemoveAnonymousAttendee(String key, int count)
   	{
   		if (m_ChainStoreAnonymousCount.containsKey(key))
   		{
   			int cnt = m_ChainStoreAnonymousCount.get(key);
   			cnt -= count;
   			m_ChainStoreAnonymousCount.put(key, cnt);
   			m_AnonymousCount -= count;
   			if (cnt > 0)
   				return cnt;
   			m_ChainStoreAnonymousCount.remove(key);
   		}  			
		return 0;
   	}
   	
	/**
	 * Matches by reference with ==, so only the exact string instance held in the list is removed.
	 * The break stops iteration right after the list is modified. Always returns true.
	 */
	public boolean RemoveAttendee(String someAttendee)
   	{
   		for (String attendee : m_Attendees)
   		{
   			if (attendee == someAttendee)
   			{
   				m_Attendees.remove(attendee);
   				break;
   			}
   		}
		return true;
   	}

   	public void RemoveAttendee(long ChainId, long StoreId, int count)
   	{
   		String key = Long.toString(ChainId) + '_' + (StoreId == 0 ? "" : Long.toString(StoreId));
   		RemoveAnonymousAttendee(key, count);
   	}
   	
	/**
	 * Uses the same key format as GetAnonymousCount, with a zero store written as an empty part.
	 */
	public boolean AddAttendee(long ChainId, long StoreId, int count)
    {
		String key = Long.toString(ChainId) + "_" + (StoreId == 0 ? "" : Long.toString(StoreId));
    	if (m_ChainStoreAnonymousCount.containsKey(key))
    		m_ChainStoreAnonymousCount.put(key, m_ChainStoreAnonymousCount.get(key)+count);
    	else
    		m_ChainStoreAnonymousCount.put(key, count);
    			
    	m_AnonymousCount += count;

    	fieldChanged();
		return true;
    }
    
   	/**
   	 * Builds an 11-column row, with "\," for a comma inside one of the four text columns. The last
   	 * column is "1" when no name is given. A row needs either a name or a nonzero chain. An
   	 * identical existing row leaves the list unchanged and returns false.
   	 */
   	public boolean AddAttendee(String name, long ChainId, long StoreOrChainId, long TrackGroupId, long SessionStartTime, 
    		String Employee, String cardNumber, String Email, String Phone, boolean useBarcodeField)
    {
    	if (StringUtils.isEmpty(name) && ChainId == 0)
    		return false;
   		
   		String attendee = name + ",";
   		attendee += Long.toString(ChainId) + ",";
   		attendee += Long.toString(StoreOrChainId) + ",";
   		attendee += Long.toString(TrackGroupId) + ",";
   		attendee += Long.toString(SessionStartTime) + ",";
   		attendee += Employee.replace(",", "\\,") + ",";
   		attendee += cardNumber.replace(",", "\\,") + ",";
   		attendee += Email.replace(",", "\\,") + ",";
   		attendee += Phone.replace(",", "\\,") + ",";
   		attendee += (useBarcodeField ? "1" : "0") + ",";
   		attendee += (StringUtils.isEmpty(name) ? "1" : "0");
	    		
		for (String value : m_Attendees)
	    	if (value.equals(attendee))
	    		return false; // attendee already in list
   		
	    m_Attendees.add(attendee);
	    fieldChanged();

	    return true;
	}
}
