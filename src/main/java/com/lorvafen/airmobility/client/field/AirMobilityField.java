package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.android.utils.RegexUtils;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.RepeatingSequence;
import com.lorvafen.airmobility.client.form.RepeatingSequenceItem;
import com.lorvafen.airmobility.client.list.KeyedList;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.utils.XMLUtils;
import com.lorvafen.airmobility.client.xml.Node;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AirMobilityField
{
	//AirMobility key values
	protected long m_iTemplateId;
	protected long m_iId;
	
	//various attributes available to all field types
	protected String m_sPrompt;
	protected boolean m_isRequired;
	protected String m_sVerifyRegex;
	protected String m_sDefaultValue;
	protected String m_sDefaultType;
	protected String m_sDefaultGlobalKey;
	protected int m_iMaxLength;
	protected int m_iClearLevel;
	protected String m_GlobalValueIdKey;
	protected String m_RefreshDataKey;

	// Color Attribute
	public String m_displayColor;
	
	//reference to parent form, group, 
	//parent field, and repeating sequence info
	protected AirMobilityForm m_form;
	protected AirMobilityFieldGroup m_group;
	protected AirMobilityField m_parentField;
	protected RepeatingSequence m_repeatingSequence;
	protected RepeatingSequence m_updateSequence;
	
	//field lists used to conditionally show, hide, or require the field
	protected Vector m_showOnFieldList;
	protected Vector m_hideOnFieldList;
	protected Vector m_requiredOnFieldList;
	protected Vector m_childFields = new Vector();
	protected Vector m_childGroups = new Vector();
	
	//certain field types have more complex definitions that require additional attributes and info
	protected Hashtable m_attributes = new Hashtable();
	protected Vector m_additionalAttributes = new Vector();
	
	//various boolean flags
	protected boolean m_isStacked = false;
	protected boolean m_isMasterList = false;
	protected boolean m_isHidden = false;
	protected boolean m_xmlFormattedValue = false;
	protected boolean m_isFirstDisplay = true; //set to false when the field is exited
	protected boolean m_isCompleted = false; //set to true when the field has data
	
	protected boolean m_bHideOnEmpty;
	protected boolean m_isEmpty;
	
	//current master list key of this field
	protected String m_sCurrentMasterListKey;
	
	//data fields needed for certain field types
	public int fieldGroupingNumber = 0;
	
	//indexed list data
	protected IndexedListAirMobilityField m_validationIndexField;
	/**
	 * Both ids stay -1 until set.
	 */
	protected long m_iValidationIndexFieldId = -1;
	protected long m_iValidationIndexAppId = -1;
	
	protected Vector m_keyedListListenerList = new Vector(); //keyed lists that listen to this field
	
	public String m_sDisplayMessage;

	/**
	 * Constructor
	 */
	public AirMobilityField(long iTemplateId, long iFieldId, String sPrompt, boolean isRequired)
	{
		//set values
		setTemplateId(iTemplateId);
		setId(iFieldId);
		setPrompt(sPrompt);
		setRequired(isRequired);
	}

	public int getMaxLength() {
		return m_iMaxLength;
	}

	public String getRefreshDataKey() {
		return m_RefreshDataKey;
	}

	public String GetGlobalValueIdKey() {
		return m_GlobalValueIdKey;
	}

	public void setMaxLength(int value) {
		m_iMaxLength = value;
	}
	
	public String getKey()
	{
		// Template 12 and field 34 give "12_34", the format actOnField splits on '_'.
		return "" + Long.toString(m_iTemplateId) + "_" + Long.toString(m_iId);
	}
	
	public boolean isEmpty()
	{
		return m_isEmpty;
	}
	
	public void initialize()
	{
		//read the clear level value
		String sClearLevel = getAttribute("clearLevel");
		if(!StringUtils.isEmpty(sClearLevel))
		{
			// A non-numeric clearLevel throws NumberFormatException. An absent one leaves the
			// current level unchanged.
			m_iClearLevel = Integer.parseInt(sClearLevel);
		}

		//global key under which the value of this field is kept
		m_GlobalValueIdKey = getAttribute("globalValueIdKey");

		//key of the data to refresh with this value
		m_RefreshDataKey = getAttribute("refreshDataKey");

		//hide the field when it is empty
		m_bHideOnEmpty = StringUtils.getBooleanValue(getAttribute("hideOnEmpty")); 

		// Used to set which color or icon color the field will display as
		m_displayColor = getAttribute("displayColor");
		// "displayColor" takes precedence, and "color" is only the fallback.
		if (StringUtils.isEmpty(m_displayColor)) {
			m_displayColor = getAttribute("color");
		}
	}
	
	public void fieldChanged()
	{
		//if this field is tied directly to a global key, we need to fire off an update
		if(!StringUtils.isEmpty(m_GlobalValueIdKey))
		{
			// Only fields bound to a global key publish their changes.
			FormsManager.updateGlobalKeyValue(m_GlobalValueIdKey, getValue(), getReviewValue(), getPrompt());
		}
	}
	
	//default implementation to be called when fields are initialized on a form
	public void postInitialize()
	{
	}
	
	public boolean isStandAlone()
	{
		boolean bReturn = false;
		// Only a trimmed, case-insensitive "true" counts. A missing attribute gives false.
		String sIsStandAlone = getAttribute("standAlone");
		if(sIsStandAlone != null)
			if(sIsStandAlone.trim().equalsIgnoreCase("true"))
				bReturn = true;
		return bReturn;
	}
	
	public void addKeyedListListener(KeyedList list)
	{
		m_keyedListListenerList.addElement(list);
	}
	
	public void setVerifyRegex(String regex)
	{
		this.m_sVerifyRegex = regex;
	}

	public abstract String getValue();
	public abstract void setValue(String value);

	public String getType()
	{
		return null;
	}

	public void setType(String value)
	{
	}
	
	/**
	 * Used to handle general field data when fields are parsed - allows any field to do extra processing by override
	 */
	public void parseFieldData(Node fieldData)
	{
		//do nothing
	}

	/**
	 * lets dependent fields update after other fields in the form have changed - the default
	 * implementation does nothing, this should be overridden in subclasses that must have access to
	 * other fields in the form to complete their functions
	 * @param changedField Field registered as "last changed".
	 * @param fields All available fields in the form.
	 */
	public void updateFieldGroup(AirMobilityField changedField, ArrayList<AirMobilityField> fields)
	{
		//do nothing
	}
	
	/**
	 * called for the field that was changed by user
	 */
	public void updateForChangedData()
	{
		//do nothing
	}
	
	/**
	 * called when the parent field has been exited - default implementation does nothing
	 */
	public void updateForParent()
	{
		//do nothing
	}
	
	//default implementations for field screen entry and exit used to manage first display and completed flags
	public void enterField()
	{
	}
	public void exitField()
	{
		// Both flags are set before updateChildren() runs.
		m_isFirstDisplay = false;
		m_isCompleted = checkCompleted();
		
		//call the parent routine in case this field is a parent with fields
		updateChildren();
	}
	
	/**
	 * called to perform actions on fields in the action list
	 */
	public void performAction(String[] action)
	{
	}
	
	/**
	 * optional method to provide additional action info for serialization to later file submission
	 */
	public Vector getAdditionalActions()
	{
		return null;
	}
	
	public String getFieldInfo()
	{
		return "";
	}
	
	public String getUnselectedValue()
	{
		return null;
	}
	
	public String getReviewValue()
	{
		return getValue();
	}
	
	public boolean hasRequiredData()
	{
		return !StringUtils.isEmpty(getValue());
	}
	
	public String getSaveValue()
	{
		return getValue(); //default save value is the current value
	}
	
	public void setValueToDefault()
	{
		// m_sDefaultType must be set before this runs. "specificValue" with an empty default falls
		// through to the final branch and clears the value.
		if(m_sDefaultType.equals("specificValue") && !StringUtils.isEmpty(m_sDefaultValue))
		{
			//set the specific default value
			setValue(m_sDefaultValue);
		}
		else if(m_sDefaultType.equals("lastKnownUser") || m_sDefaultType.equals("lastKnownForm"))
		{
			//the same code works for last known user and last known form
			//set the default value from the last known data
			String value = m_form.getLastFieldValue(this);
			if(!StringUtils.isEmpty(value))
				//set the last known value if we found one
				setValue(value);
			else
				//clear the value if none found
				setValue("");
		}
		else if(m_sDefaultType.equals("selectByGlobalKey"))
		{
			// Looks into globals for the Default Value
			m_form.getLastGlobalFieldValue(this);
			// A null or empty global result clears the field rather than leaving its previous
			// value.
			String globalDefaultValue = m_form.getLastGlobalFieldValue(this);
			if(!StringUtils.isEmpty(globalDefaultValue))
				setValue(globalDefaultValue);
			else
				setValue("");
				
		}		
		else if(m_sDefaultType.equals("lastKnownMasterListValue"))
		{
			//set the default value from the last known master list data
			String value = m_form.getLastMasterListFieldValue(this);
			if(!StringUtils.isEmpty(value))
				//set the last known value if we found one
				setValue(value);
			else
				//clear the value if none found
				setValue("");
		}
		else if(m_sDefaultType.equals("masterListSpecificValue"))
		{
			// A null master list value is stored as "".
			String sDefaultValue = m_form.getMasterListSpecificValue(this); 
			setValue(sDefaultValue != null ? sDefaultValue : "");
		}
		else if(m_sDefaultType.equals("currentDate"))
		{
			//set a special value that the datetime field subclass will use to determine how to initialize itself
			setValue(m_sDefaultType);
		}
		else
		{
			//just clear the value
			setValue("");
		}
	}
	
	public void reset()
	{
		// The value itself is left untouched. Only the display and completion state go back to
		// their initial settings.
		m_isFirstDisplay = true;
		m_isCompleted = false;
		
		//also reset any repeating sequences on this field
		if(m_repeatingSequence != null) m_repeatingSequence.reset();
		if(m_updateSequence != null) m_updateSequence.reset();
	}
	
	private boolean checkCompleted()
	{
		// With default "0", a value of "0" is not completed. Only a change away from the default
		// counts.
		if(!StringUtils.isEmpty(getDefaultValue()))
			//if there is a default value, check to see if the current value is not the same
			return !getDefaultValue().equals(getValue());
		else
			//otherwise just check to see that the field has data
			return !StringUtils.isEmpty(getValue());
	}

	public boolean isCompleted()
	{
		return m_isCompleted;
	}
	
	//called when a form is completed and submitted to allow field to do additional non-reset cleanup
	public void afterSubmission()
	{
		//do nothing for now
	}

	//called when a repeating sequence item is added from a pop-up
	public void rsItemAdded(RepeatingSequence rsItem, RepeatingSequenceItem childForm)
	{
		//do nothing
	}

	//called when a repeating sequence item is edited in a pop-up
	public void rsItemEdited(RepeatingSequence rsItem, RepeatingSequenceItem childForm, String filePath)
	{
		//do nothing
	}

	//called when a repeating sequence item is deleted from the pop-up
	public void rsItemDeleted(RepeatingSequence rsItem, RepeatingSequenceItem childForm, String filePath)
	{
		//do nothing
	}
	
	public String rsValidateForType(RepeatingSequence rsItem)
	{
		//do nothing
		return "";
	}
	
	public String getSubmissionValue()
	{
		return getValue();
	}
	
	public String getSubmissionValueNode()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<Value");
		String sValueAtts = getSubmissionValueNodeAttributes();
		if(!StringUtils.isEmpty(sValueAtts))
		{
			sb.append(" ");
			sb.append(sValueAtts);
		}
		// A hidden field or hidden group, or a field without a value, submits an empty value.
		// getGroup() must not be null here.
		sb.append(">").append(XMLUtils.formatXmlString(isHidden() || getGroup().isHidden() || getSubmissionValue() == null ? "" : getSubmissionValue())).append("</Value>");
		return sb.toString();
	}
	
	public String getSubmissionValueNodeAttributes()
	{
		String sValueAtts = "";

		String globalKey = getAttribute("choiceSetSelectionKey"); //if we have a global key, then set this for export here
		if(!StringUtils.isEmpty(globalKey))
		{
			String value = FormsManager.getGlobalKeyValue(globalKey);
			if(!StringUtils.isEmpty(value))
			{
				// Both attributes are written only when the key and its current global value are
				// both non-empty.
				sValueAtts = "choiceSetSelectionKey=\"" + globalKey + "\"" + " choiceSetSelectionValue=\"" + XMLUtils.formatXmlString(value) + "\"";
			}
		}
		
		return sValueAtts;
	}
	
	public String getFieldValueXmlNode()
	{
		StringBuffer sbValue = new StringBuffer();
		
		// Builds a Field node with templateId and id, then optional contactFieldId and
		// masterListKey attributes, followed by the value, the repeating sequence and any
		// additional attributes.
		sbValue.append("<Field templateId=\"" + getTemplateId() + "\"");
		sbValue.append(" id=\"" + getId() + "\"");
		
		//and contact field id if possible
		String contactFieldId = getAttribute("contactFieldId");
		if(!StringUtils.isEmpty(contactFieldId))
		{
			sbValue.append(" contactFieldId=\"" + contactFieldId + "\"");
		}
		
		//if a master list key is present, add it to the node
		if(!StringUtils.isEmpty(getCurrentMasterListKey()))
		{
			sbValue.append(" masterListKey=\"" + getCurrentMasterListKey() + "\"");
		}
		
		// Hidden fields write a bare value node, without the choice-set attributes.
		sbValue.append(">");
		
		//add the value node to the xml here (and the group as extra protection)
		sbValue.append(isHidden() || getGroup().isHidden() ? "<Value></Value>" : getSubmissionValueNode());
		
		if(m_repeatingSequence != null)
		{
			sbValue.append("<RepeatingSequence>");
			sbValue.append(m_repeatingSequence.getInnerXml());
			sbValue.append("</RepeatingSequence>");
		}
		
		//add any additional attributes or action info here if necessary
		Vector vAdditionalActions = getAdditionalActions();
		if(vAdditionalActions != null && !vAdditionalActions.isEmpty())
		{
			sbValue.append("<AdditionalAttributes>");
			for(int i = 0; i < vAdditionalActions.size(); ++i)
			{
				// Each additional action is a {name, value} pair, and only the value is passed
				// through formatXmlString.
				String[] sAddAction = (String[])vAdditionalActions.elementAt(i);
				sbValue.append("<Attribute name=\"" + sAddAction[0] + "\">" + XMLUtils.formatXmlString(sAddAction[1]) + "</Attribute>");
			}
			sbValue.append("</AdditionalAttributes>");
		}
		
		sbValue.append("</Field>");
			
		return sbValue.toString();
	}
	
	//default implementation for access to field attributes
	public String getAttribute(String name)
	{
		// Returns null rather than failing when setAttributes(null) has cleared the table.
		return m_attributes != null ? (String)m_attributes.get(name) : null;
	}

	public boolean getBooleanAttribute(String name, boolean defaultValue)
	{
		String value = m_attributes != null ? (String)m_attributes.get(name) : null;

		// A missing or empty attribute returns the default. Any other text except "true" gives
		// false, e.g. "yes" gives false.
		if (value == null || value.length() == 0)
		{
			return defaultValue;
		}
		else
		{
			return value != null && value.trim().equalsIgnoreCase("true");
		}
	}
	
	public void setAttribute(String name, String value)
	{
		// Recreates the table if setAttributes(null) cleared it.
		if(m_attributes == null) m_attributes = new Hashtable();
		m_attributes.put(name,value);
	}

	//perform a generic double numeric comparison of the passed value with the string comparison equation passed in
	private static boolean NumericComparison(String value, String equation)
	{
		// Evaluates a numeric equation such as ">=5&&<10" against the value. For "7" both parts
		// hold, 2 of 2 match, so the result is true.
		boolean bReturn = false;

		boolean wasException = false;
		double parsedValue = 0; 
		try
		{
			parsedValue = Double.parseDouble(value);
		}
		catch(Exception ex)
		{
			wasException = true;
		}
				
		String[] equations = equation.split("(?:\\&\\&|\\|\\|)"); //split on && or ||
		// Any "||" anywhere makes the whole equation an OR, so one matching part is enough even
		// when "&&" also appears.
		boolean isOr = equation.indexOf("||") >= 0;
		int iExpected = equations.length;
		int iFound = 0;
	
		for(String singleEq : equations)
		{
			// A part shorter than two characters, or one whose number fails to parse, makes the
			// whole equation false whatever the other parts say.
			if(singleEq.length() < 2) return false; //at least one digit for eq and one for value
			
			// For "<=3" the number starts at index 2, and for "<3" at index 1.
			int iStartCompVal = singleEq.charAt(1) == '=' ? 2 : 1; //find where the comparison value starts - 2 if the operator ends with =, otherwise 1
			double dExpected = 0;
			try
			{
				dExpected = Double.parseDouble(singleEq.substring(iStartCompVal)); //parse overall string value starting at expected value
			}
			catch(Exception e)
			{
				return false;
			}
			
			//now check for the logical operator
			if(singleEq.length() > 1)
			{
				String logOp = singleEq.substring(0,2); //check first two characters for comparison value
				
				// The two-character operators are tested before the single '<' and '>', so "<=" is
				// never read as "<".
				if(logOp.equals("<="))
				{
					if(!wasException && parsedValue <= dExpected)
					{
						++iFound;
					}
				}
				else if(logOp.equals(">="))
				{
					if(!wasException && parsedValue >= dExpected)
					{
						++iFound;
					}
				}
				else if(logOp.equals("=="))
				{
					if(!wasException && parsedValue == dExpected)
					{
				    	++iFound;
					}
				}
				else if(logOp.equals("!="))
				{
					// A value that does not parse as a number only ever satisfies "!=", so an
					// empty value with "!=0" counts as a match.
					if(wasException || parsedValue != dExpected)
					{
						++iFound;
					}
				}
				else if(singleEq.charAt(0) == '<')
				{
					if(!wasException && parsedValue < dExpected)
					{
				    	++iFound;
					}
				}
				else if(singleEq.charAt(0) == '>')
				{
					if(!wasException && parsedValue > dExpected)
					{
				    	++iFound;
					}
				}
			}
			else
				return false;
		}

		if(isOr)
	    	bReturn = iFound > 0;
	    else
	    	bReturn = iFound == iExpected;
		
		return bReturn;
	}
	
	//checks the passed in field list to see if the conditions are met - returns true if conditions are met, false if not
	public static boolean actOnField(AirMobilityForm form, Vector fieldList, boolean isAndList)
	{
		// Each entry is {kind, key, values}. Entries are tried in turn and the first one that
		// matches returns true, so the list acts as an OR. An empty or null list is never met.
		boolean bReturn = false;

		if(fieldList == null || fieldList.size() == 0)
			bReturn = false;
		else
		{
			for(int i = 0; i < fieldList.size(); ++i)
			{
				String[] sCondition = (String[])fieldList.elementAt(i);
				String sValueText = null;
				boolean isAll = false;
				boolean isNumeric = false;
				
				if(sCondition[0].equals("globalValue"))
				{
					//check the global key id value for the condition
					sValueText = FormsManager.getGlobalKeyValue(sCondition[1]);
				}
				else if(sCondition[0].equals("globalNumericValue"))
				{
					//check the global key id value for the condition
					sValueText = FormsManager.getGlobalKeyValue(sCondition[1]);
					isNumeric = true;
				}
				else
				{
					// Field keys use the getKey() format "templateId_fieldId", e.g. "12_34". A
					// part that does not parse becomes 0.
					String[] idSet = sCondition[1].split("_");
					long templateId = LongUtils.tryParseLong(idSet[0], 0);
					long fieldId = LongUtils.tryParseLong(idSet[1], 0);
					
					AirMobilityField field = form.getFieldByIds(templateId,fieldId);
					
					if(field != null)
					{
						if(sCondition[0].equals("value"))
						{
							// Hidden fields are compared as empty, so a value they still hold
							// cannot satisfy a condition.
							sValueText = field.isHidden() ? "" : field.getValue();
						}
						else if(sCondition[0].equals("unselectedValue"))
						{
							sValueText = field.isHidden() ? "" : field.getUnselectedValue();
						}
						else if(sCondition[0].equals("allValues"))
						{
							sValueText = field.isHidden() ? "" : field.getValue();
							isAll = true;
						}
						else if(sCondition[0].equals("numericValue"))
						{
							sValueText = field.isHidden() ? "" : field.getValue();
							isNumeric = true;
						}
						else if(sCondition[0].equals("type"))
						{
							sValueText = field.getType();
						}
						else if(sCondition[0].equals("info"))
						{
							sValueText = field.getFieldInfo();
						}
						else if(sCondition[0].equals("elapsedMinutes") && field instanceof DateTimeAirMobilityField)
						{
							DateTimeAirMobilityField dateField = (DateTimeAirMobilityField)field;
							Integer minutes = dateField.GetElapsedMinutes();
							sValueText = (minutes == null || field.isHidden()) ? "" : Integer.toString(minutes.intValue());
							isNumeric = true;
						}
					}
				}
				
				// Empty text skips a plain entry, but a numeric entry is still tested with "" so
				// that "!=" equations can match.
				if(StringUtils.isEmpty(sValueText) && !isNumeric)
					continue; //continue on the next list item if empty value but not numeric (numeric can be 0 or other values on equation)
				
				//split the value at ; (if there are multiple values) to check each opt in finding the value
				String[] opts;
				if(StringUtils.isEmpty(sValueText))
				{
					opts = new String[]{ "" };
				}
				else
				{
					// Multi-valued text is split on ';' and expected values on '|'. For example,
					// value "A;B" against "B|C" matches on "B".
					opts = sValueText.split(";");
				}
				String[] eqValues = null;
				
				if(isNumeric)
				{
					eqValues = new String[]{ sCondition[2] }; //just a single numeric comparison equation
				}
				else
				{
					eqValues = sCondition[2].split("\\|"); //split on bars for the values in this list
				}
				
				for(String eqValue : eqValues)
				{
					if(eqValue == null) continue; //skip any null values
					boolean isFound = false;
					for(String opt : opts)
					{
						if(opt != null)
						{
							if(isNumeric)
							{
								//numeric processing
								if(NumericComparison(opt,eqValue)) 
									return true;
							}
							else
							{							
								// Exact matches are checked first. A "*" expected value then
								// matches any non-empty option.
								if(opt.equals(eqValue))
								{
									if(isAll)
									{
										isFound = true;
										break;
									}
									return true;
								}
								else if(!StringUtils.isEmpty(opt) && eqValue.equals("*"))
									return true; //return if wild card for any non-empty option value
							}
						}
					}
					// For "allValues" every expected value must be present. "A;B" with "A|B"
					// passes, while "A|C" returns false at once without looking at later entries.
					if(isAll && !isFound)
						return false; //every value must be found when all values are checked
				}
				// A fully matched "allValues" entry ends the scan with true.
				if(isAll)
				{
					bReturn = true;
					break;
				}
			}
		}
		
		return bReturn;
	}

	/**
	 * Recomputes visibility from scratch on every call, so a field hidden earlier can become
	 * visible again.
	 */
	public void checkForHide()
	{
		//default possibility is not hidden
		m_isHidden = false;

		//hide the field if it should be hidden when empty
		if(m_bHideOnEmpty && m_isEmpty)
		{
			// Hide-on-empty takes precedence, and the show and hide lists are not consulted.
			m_isHidden = true;
			return;
		}

		//now check for showOn and hideOn fields
		if(m_showOnFieldList != null && !m_showOnFieldList.isEmpty())
		{
			// With a show list, the field is hidden unless some condition in it holds.
			m_isHidden = !actOnField(m_form,m_showOnFieldList,true);
		}

		// The hide list is consulted only while the field is still visible.
		if(!m_isHidden && m_hideOnFieldList != null && !m_hideOnFieldList.isEmpty())
		{
			m_isHidden = actOnField(m_form,m_hideOnFieldList,true);
		}
	}

	public void checkForRequired()
	{
		//if the field has a required on list, then see if we have a satisfied condition
		if(m_requiredOnFieldList != null && !m_requiredOnFieldList.isEmpty())
		{
			// Required is overridden only when a required-on list exists. Otherwise the value from
			// the constructor or setRequired stands.
			m_isRequired = actOnField(m_form,m_requiredOnFieldList,true);
		}
	}

	/**
	 * Returns "" when valid, otherwise a message whose parts are separated by '|'. Checks run in
	 * order (required, index field, regex), and the first failure wins.
	 */
	public String validate()
	{
		String x = getValue();
		String sReturn = "";

		// Hidden fields are never reported as missing required data.
		if(!m_isHidden && isRequired() && !hasRequiredData())
			sReturn = CustomApplication.getAppContext().getString(R.string.a_field_is_required) + "|\"" + getPrompt() + "\" " + CustomApplication.getAppContext().getString(R.string.is_required);
		
		if(StringUtils.isEmpty(sReturn) && m_validationIndexField != null)
		{
			sReturn = m_validationIndexField.validateForCurrentIndex(this);
		}

		//now check for regular expression verification if there still isn't a return message
		if(StringUtils.isEmpty(sReturn) && !StringUtils.isEmpty(m_sVerifyRegex) && !StringUtils.isEmpty(x) && !RegexUtils.matches(x,m_sVerifyRegex))
		{
			// The regex is applied only to a non-empty value, so a blank optional field passes.
			sReturn = "|\"" + getPrompt() + "\" " + CustomApplication.getAppContext().getString(R.string.field_format_invalid);
		}

		return sReturn;
	}
	
	public void launchForm()
	{
		// Cleared at every form launch, before any field can be hidden as empty.
		m_isEmpty = false;
		//add an empty global key holder for this field if we should be adding one
		if(!StringUtils.isEmpty(m_GlobalValueIdKey))
		{
			// Each push here is matched by the pop in exitForm, so launchForm and exitForm calls
			// must stay paired for the same key.
			FormsManager.pushGlobalKeyValue(m_GlobalValueIdKey, null, null, null);
		}
	}
	
	
	public void exitForm()
	{
		//delete any global key holder we're using
		if(!StringUtils.isEmpty(m_GlobalValueIdKey))
		{
			FormsManager.popGlobalKeyValue(m_GlobalValueIdKey);
		}
	}
	
	// Child fields are updated when this field is exited
	public void addChildField(AirMobilityField field)
	{
		m_childFields.addElement(field);
	}
	
	// Child groups are updated when this field is exited
	public void addChildGroup(AirMobilityFieldGroup group)
	{
		m_childGroups.addElement(group);
	}
	
	protected void updateChildren()
	{
		for (int i = 0; i < m_childFields.size(); i++) {
			((AirMobilityField) m_childFields.elementAt(i)).updateForParent();
		}
		for (int i = 0; i < m_childGroups.size(); i++) {
			((AirMobilityFieldGroup) m_childGroups.elementAt(i)).updateForParent();
		}
	}

	/**
	 * @return the m_isMasterList
	 */
	public boolean isMasterList() {
		return m_isMasterList;
	}

	/**
	 * @param m_isMasterList the m_isMasterList to set
	 */
	public void setMasterList(boolean m_isMasterList) {
		this.m_isMasterList = m_isMasterList;
	}

	/**
	 * @return the m_isStacked
	 */
	public boolean isStacked() {
		return m_isStacked;
	}

	/**
	 * @param m_isStacked the m_isStacked to set
	 */
	public void setStacked(boolean m_isStacked) {
		this.m_isStacked = m_isStacked;
	}

	public long getId()
	{
		return m_iId;
	}

	public void setId(long m_id)
	{
		this.m_iId = m_id;
	}

	public boolean isRequired()
	{
		return m_isRequired;
	}

	public void setRequired(boolean m_required)
	{
		this.m_isRequired = m_required;
	}

	public String getPrompt()
	{
		return m_sPrompt;
	}

	public void setPrompt(String m_prompt)
	{
		this.m_sPrompt = m_prompt;
	}

	public AirMobilityForm getForm() {
		return m_form;
	}

	public void setForm(AirMobilityForm m_form) {
		this.m_form = m_form;
	}

	public String getDefaultValue() {
		return m_sDefaultValue;
	}

	public void setDefaultValue(String m_defaultValue) {
		this.m_sDefaultValue = m_defaultValue;
	}

	public AirMobilityFieldGroup getGroup() {
		return m_group;
	}

	public void setGroup(AirMobilityFieldGroup m_group) {
		this.m_group = m_group;
	}

	public long getTemplateId() {
		return m_iTemplateId;
	}

	public void setTemplateId(long m_templateId) {
		this.m_iTemplateId = m_templateId;
	}

	public Hashtable getAttributes() {
		return m_attributes;
	}

	public void setAttributes(Hashtable m_attributes) {
		this.m_attributes = m_attributes;
	}

	public boolean isHidden() {
		return m_isHidden;
	}

	public void setHidden(boolean m_isHidden) {
		this.m_isHidden = m_isHidden;
	}

	public AirMobilityField getParentField() {
		return m_parentField;
	}

	public void setParentField(AirMobilityField m_parentField) {
		this.m_parentField = m_parentField;
	}

	public Vector getAdditionalAttributes()
	{
		return m_additionalAttributes;
	}

	public boolean isXmlFormattedValue() {
		return m_xmlFormattedValue;
	}

	public void setXmlFormattedValue(boolean m_xmlFormattedValue) {
		this.m_xmlFormattedValue = m_xmlFormattedValue;
	}

	/**
	 * @return the m_iValidationIndexFieldId
	 */
	public long getValidationIndexFieldId() {
		return m_iValidationIndexFieldId;
	}

	/**
	 * @param value the m_iValidationIndexFieldId to set
	 */
	public void setValidationIndexFieldId(long value) {
		this.m_iValidationIndexFieldId = value;
	}

	/**
	 * @return the m_iValidationIndexAppId
	 */
	public long getValidationIndexAppId() {
		return m_iValidationIndexAppId;
	}

	/**
	 * @param value the m_iValidationIndexAppId to set
	 */
	public void setValidationIndexAppId(long value) {
		this.m_iValidationIndexAppId = value;
	}

	/**
	 * @return the m_validationIndexField
	 */
	public IndexedListAirMobilityField getValidationIndexField() {
		return m_validationIndexField;
	}

	/**
	 * @param field the value to set to m_validationIndexField
	 */
	public void setValidationIndexField(IndexedListAirMobilityField field) {
		m_validationIndexField = field;
	}

	/**
	 * @return the m_isFirstDisplay
	 */
	public boolean isFirstDisplay() {
		return m_isFirstDisplay;
	}

	/**
	 * @return the m_showOnFieldList
	 */
	public Vector getShowOnFieldList() {
		return m_showOnFieldList;
	}

	/**
	 * @param value the m_showOnFieldList to set
	 */
	public void setShowOnFieldList(Vector value) {
		m_showOnFieldList = value;
	}

	/**
	 * @return the m_requiredOnFieldList
	 */
	public Vector getRequiredOnFieldList() {
		return m_requiredOnFieldList;
	}

	/**
	 * @param value the m_requiredOnFieldList to set
	 */
	public void setRequiredOnFieldList(Vector value) {
		m_requiredOnFieldList = value;
	}

	/**
	 * @return the m_hideOnFieldList
	 */
	public Vector getHideOnFieldList() {
		return m_hideOnFieldList;
	}

	/**
	 * @param value the m_hideOnFieldList to set
	 */
	public void setHideOnFieldList(Vector value) {
		m_hideOnFieldList = value;
	}

	/**
	 * @return the m_sDefaultType
	 */
	public String getDefaultType() {
		return m_sDefaultType;
	}

	/**
	 * @param value value to set to m_sDefaultType
	 */
	public void setDefaultType(String value) {
		m_sDefaultType = value;
	}

	/**
	 * @return the m_repeatingSequence
	 */
	public RepeatingSequence getRepeatingSequence() {
		return m_repeatingSequence;
	}

	/**
	 * @param value value to set to m_repeatingSequence
	 */
	public void setRepeatingSequence(RepeatingSequence value) {
		m_repeatingSequence = value;
	}

	/**
	 * @return the m_updateSequence
	 */
	public RepeatingSequence getUpdateSequence() {
		return m_updateSequence;
	}

	/**
	 * @param value value to set to m_updateSequence
	 */
	public void setUpdateSequence(RepeatingSequence value) {
		m_updateSequence = value;
	}

	/**
	 * @return the m_iClearLevel
	 */
	public int getClearLevel() {
		return m_iClearLevel;
	}

	/**
	 * @param value value to set to m_iClearLevel
	 */
	public void setClearLevel(int value) {
		m_iClearLevel = value;
	}

	/**
	 * @return the currentMasterListKey
	 */
	public String getCurrentMasterListKey()
	{
		return m_sCurrentMasterListKey;
	}

	/**
	 * @param value the currentMasterListKey to set
	 */
	public void setCurrentMasterListKey(String value)
	{
		m_sCurrentMasterListKey = value;
	}

	/**
	 * @return the m_sDefaultGlobalKey
	 */
	public String getDefaultGlobalKey()
	{
		return m_sDefaultGlobalKey;
	}

	/**
	 * @param value the m_sDefaultGlobalKey to set
	 */
	public void setDefaultGlobalKey(String value)
	{
		m_sDefaultGlobalKey = value;
	}

}
