/*
 * Snapshots one iteration of a repeating sequence and writes it out as XML. gatherValues copies
 * the current value of every field in the sequence's groups into a map keyed by
 * "templateId_fieldId". getIterationXml later loads those stored values back into the same live
 * fields and appends each field's own XML node, so the fields are left holding this item's values.
 * The command, such as add, edit or delete, becomes the action attribute.
 */
package com.lorvafen.airmobility.client.form;

import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.field.AirMobilityFieldGroup;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Hashtable;

public class RepeatingSequenceItem {

	protected String m_sReferenceId;
	protected String m_sItemId;
	protected String m_sCommand;
	protected Hashtable m_valuesMap = new Hashtable();
	protected RepeatingSequence m_repeatingSequence;
	
	public RepeatingSequenceItem(RepeatingSequence repeatingSequence, int itemId, String command){
		m_repeatingSequence = repeatingSequence;
		m_sItemId = Integer.toString(itemId);
		m_sCommand = command;
	}
	
	/**
	 * The given string becomes the item id, not the reference id, which stays null until
	 * setReferenceId is called.
	 */
	public RepeatingSequenceItem(RepeatingSequence repeatingSequence, String referenceId, String command){
		m_repeatingSequence = repeatingSequence;
		m_sItemId = referenceId;
		m_sCommand = command;
	}
	
	public void clearValues(){	
		m_valuesMap.clear();
	}
	
	public void gatherValues(){
		
		// Clearing first means the map holds only fields present in the groups now.
		this.clearValues();
		
		for ( int i=0; i<m_repeatingSequence.getNumberOfGroups(); i++){
				AirMobilityFieldGroup group = m_repeatingSequence.getGroup(i);
			for ( int j=0; j<group.size(); j++){
				AirMobilityField field = group.getField(j);
				// A field with template 12 and id 5 gets key "12_5"; Hashtable rejects a null
				// value with a NullPointerException.
				m_valuesMap.put(Long.toString(field.getTemplateId()) + "_" + Long.toString(field.getId()), field.getValue());
			}
		}
	}
	
	public String getIterationXml(){
		// 	<Iteration action="[command]" rs_itemId="[item id]" referenceId="[optional reference id]">
		// 		[field value node for each field, unless the command is delete]
		// 	</Iteration>
				
		StringBuffer sBuf = new StringBuffer("<Iteration action=\"");
		sBuf.append(m_sCommand);
		sBuf.append("\" rs_itemId=\"").append(m_sItemId).append("\"");
		if(!StringUtils.isEmpty(m_sReferenceId))
			sBuf.append(" referenceId=\"").append(m_sReferenceId).append("\"");
		sBuf.append(">");
	
		// A delete iteration carries only its attributes and no field values.
		if(!m_sCommand.equals("delete")){
		
			for ( int i=0; i<m_repeatingSequence.getNumberOfGroups(); i++){
					AirMobilityFieldGroup group = m_repeatingSequence.getGroup(i);
				
				for ( int j=0; j<group.size(); j++){
					AirMobilityField field = group.getField(j);
					String value = (String)m_valuesMap.get(Long.toString(field.getTemplateId()) + "_" + Long.toString(field.getId()));
					// A field with no stored value, such as one added after gathering, is written
					// as empty.
					if ( value == null ) value = "";					
					field.setValue(value);
					sBuf.append(field.getFieldValueXmlNode());
				}
			}
		}
		sBuf.append("</Iteration>");
		return sBuf.toString();
	}
		
	public String getItemId() {
		return m_sItemId;
	}

	public void setItemId(String itemId) {
		this.m_sItemId = itemId;
	}

	public Hashtable getValuesMap() {
		return m_valuesMap;
	}

	public void setValuesMap(Hashtable valuesMap) {
		this.m_valuesMap = valuesMap;
	}

	public RepeatingSequence getRepeatingSequence() {
		return m_repeatingSequence;
	}

	public String getCommand() {
		return m_sCommand;
	}
	
	public String getReferenceId() {
		return m_sReferenceId;
	}

	public void setReferenceId(String refId) {
		m_sReferenceId = refId;
	}
	public void setCommand(String command) {
		this.m_sCommand = command;
	}	
}
