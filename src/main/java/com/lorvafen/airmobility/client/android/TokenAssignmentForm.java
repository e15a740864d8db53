/*
 * Android form that puts a given list field and token field into one field group. When the form's
 * content XML is built, it writes each field's value XML as if it belonged to form 5781, under
 * group ids 1 and 2. The fields' own ids are restored afterwards.
 */
package com.lorvafen.airmobility.client.android;

import com.lorvafen.airmobility.client.AirMobilityApplication;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityFieldGroup;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.field.AirMobilityFieldGroup;

public class TokenAssignmentForm extends AndroidAirMobilityForm
{
  private AirMobilityField m_ListField;
  private AirMobilityField m_TokenField;
  
  public TokenAssignmentForm(AirMobilityApplication application, long id, String title)
  {
    super(application, id, title);
  }

  public TokenAssignmentForm(AirMobilityField listField, AirMobilityField tokenField)
  {
  	super(CustomApplication.getAmApplication(), 2742, "Token Assignment");
  	  	
  	m_ListField = listField;
  	m_TokenField = tokenField;
  	
AirMobilityFieldGroup[] groups = {new AndroidAirMobilityFieldGroup(this, 1L, 1L, 0)};

	groups[0].addField(m_ListField);
	groups[0].addField(m_TokenField);
	
	setFieldGroups(groups);
  }

	/**
	 * Swaps in the given group and form ids just long enough for getFieldValueXmlNode to render
	 * with them, then puts the field's saved ids back.
	 */
	public String GetFieldValueXmlNode(long newFormId, 
																     long newGroupId,
																     AirMobilityField field)
	{
		long oldId = field.getId();
		long oldFormId = field.getTemplateId();
		
		field.setId(newGroupId);			// set field to use new group id
		field.setTemplateId(newFormId);		// set field to use new form id
		
		String fieldXml = field.getFieldValueXmlNode();
		
		field.setId(oldId);					// reset field
		field.setTemplateId(oldFormId);
		
		return fieldXml;
	}

  @Override
  public void AddFormContentXml(StringBuffer header)
	{
   	// List field goes out first as group 1, token field second as group 2, both under form 5781.
   	header.append(GetFieldValueXmlNode(5781,1,m_ListField));
  	header.append(GetFieldValueXmlNode(5781,2,m_TokenField));
	}
}
