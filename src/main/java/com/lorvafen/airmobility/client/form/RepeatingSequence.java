package com.lorvafen.airmobility.client.form;

import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.field.AirMobilityFieldGroup;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.utils.XMLUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

/**
 *
 * RepeatingSequence models a Repeating Sequence: a set of field groups whose
 * values may be entered repeatedly. Each saved pass over the groups creates an
 * iteration (a RepeatingSequenceItem).
 * 
 * There may be 0, 1, or many iterations in a Repeating Sequence. Notes may be
 * attached to the sequence, keyed by reference id, and are written together
 * with the iterations by getInnerXml().
 *
 */
public class RepeatingSequence {

	protected AirMobilityForm m_form;
	protected AirMobilityField m_field;
	protected AirMobilityFieldGroup[] m_groups;
	protected AirMobilityFieldGroup m_returnDisplayGroup; 
	protected String m_sEditMode;
	protected String m_sKeyValue;
	
	// Map of the iterations within the repeating sequence, keyed by an
	// integer item counter.
	
	protected Hashtable m_itemTable = new Hashtable();
	
	// Map of notes associated to the Repeating Sequence. Key is the reference Id.
	
	protected Hashtable m_noteTable = new Hashtable();
	
	protected int m_iCurrentItemId = -1;
	protected int m_iMaxItemId = -1;
	
	protected String m_sReferenceId;
	
	public RepeatingSequence(AirMobilityForm form, AirMobilityField field){
		m_form = form;
		m_field = field;
	}
	
	public AirMobilityField getField(){
		return m_field;
	}
	
	public int getNumberOfGroups(){
		return m_groups.length;
	}
	public AirMobilityFieldGroup getGroup(int iGroup){
		return m_groups[iGroup];
	}
	
	/**
	 * Generates a summary display of the control values of a new iteration.
	 * 
	 * @param format display format pattern (may be null)
	 * @return string <actual display text>
	 */
	public String getNewItemDisplay(String format){		
		
		String text = "";
		if ( StringUtils.isEmpty(format)){
			StringBuffer textBuf = new StringBuffer();
			for ( int i=0; i< getNumberOfGroups(); i++){
				for ( int j=0; j< getGroup(i).size(); j++){
					String value = getGroup(i).getField(j).getValue();
					if (!StringUtils.isEmpty(value)){
						// Values are joined by single spaces. The first value gets no leading
						// space, and no space is added after a value that already ends in one.
						if ( textBuf.length() > 0 && textBuf.charAt(textBuf.length()-1) != ' ')
							textBuf.append(' ');
						textBuf.append(value);
					}
				}
			}	
			text = textBuf.toString();
		} else {
			//	Parse format to build the display text.
			//	~"<templateId>_<fieldId>" is replaced by that field's value.
			//	~"s<separator>" inserts <separator> between a preceding non-blank
			//	value and the next field value, if that value is not blank.
			//	"~~" translates into "~" 
			
			StringBuffer textBuf = new StringBuffer();
			boolean bInsertSeperator = false;
			String nonBlankPrecedingValue = null;
			String value = null;
			String seperatorFmt = null;
			
			// Example: with field 10_1 = "Smith" and 10_2 = "John", the format ~"10_1"~"s,
			// "~"10_2" gives "Smith, John". If 10_1 is blank it gives "John", and if 10_2 is blank
			// it gives "Smith".
			for ( int i=0; i<format.length(); i++){
				
				char ch = format.charAt(i);
				if ( ch == '~'){
					
					// Distinguish actual tilde from enclosed format pattern.
					if ( format.length() > i + 1 && format.charAt(i+1) == '~'){
						i++;
						textBuf.append('~');
					} else if ( format.length() > i + 1 && format.charAt(i+1) == '"'){
						String sFmt = StringUtils.getSubstring(format, i, format.length(), "\"", "\"");
						if ( !StringUtils.isEmpty(sFmt) ){	
							if ( sFmt.startsWith("s")){
								// Delimiter or separator expression
								if ( !StringUtils.isEmpty(nonBlankPrecedingValue) ){
									seperatorFmt = sFmt.substring(1);
									bInsertSeperator = true;
								}								
							} else {
								// Contains an underscore, so assume it is a 
								// template id and field id reference
								if ( sFmt.indexOf("_") >= 0){
									try {
										String[] ids = StringUtils.split(sFmt, '_');
										long templateId = Long.parseLong(ids[0]);
										long fieldId = Long.parseLong(ids[1]);
										
										// Get field value
										AirMobilityField tempField = m_form.getFieldByIds(templateId, fieldId);
										if ( tempField != null ){
											
											value = tempField.getValue();
											
											if ( bInsertSeperator ){										
												if ( !StringUtils.isEmpty(value)){
													textBuf.append(seperatorFmt);										
												}
												bInsertSeperator = false;
												nonBlankPrecedingValue = value;
												seperatorFmt = null;
											} else {
												// This holds the latest field value even when it is
												// blank, so a separator that follows a blank value
												// is not armed.
												nonBlankPrecedingValue = value;
											}										
											if ( !StringUtils.isEmpty(value)){
												textBuf.append(value);										
											}
										}
									} catch (Throwable t) {
										// Invalid reference; ignored
									}
								}
							}
							// Skip past the quoted pattern
							i += (2 + sFmt.length());
						}						
					} else {
						textBuf.append('~');
					}					
				} else {
					textBuf.append(format.charAt(i));
				}
			}
			text = textBuf.toString();
		}		
		return text;
	}
	
	public void prepareAdd(){
		m_sEditMode = "add";
		clearFieldDisplays();
	}
	
	public void prepareUpdate(){
		m_sEditMode = "update";
		clearFieldDisplays();
	}
	
	public void prepareEdit(String referenceId, Integer itemId){
		m_sEditMode = "edit";
		
		m_sReferenceId = referenceId;
		
		// -1 matches no table key, so saveItem then creates a new edit entry under the next key.
		if(itemId == null){m_iCurrentItemId = -1;}
		else {m_iCurrentItemId  = itemId;}
	}
		
	public void show(){
		
		// Requires at least one group, because the sequence is shown from its first group.
		m_form.showGroup(m_groups[0].getGroupIndex());
	}
		
	public void deleteItem(String referenceId, Integer reference){
		
		int itemId;
		if(reference != null){
			m_itemTable.remove(reference);
			itemId = reference;
		} else {
			// With no reference, the delete gets a new key. With one, it replaces the iteration
			// stored under that key, so the delete is written in its place.
			itemId = m_iMaxItemId + 1;
			m_iMaxItemId = itemId;		
		}
		RepeatingSequenceItem rsItem = new RepeatingSequenceItem(this, itemId, "delete");
		rsItem.setReferenceId(referenceId);
		
		// Add the delete to the item table
		m_itemTable.put(new Integer(itemId),rsItem);
	
	}
	
	/**
	 * Adds or updates the map of notes that belong to the RepeatingSequence
	 * note is deleted if notes text is empty
	 * 
	 * @param referenceId - Key for note map
	 * @param strNote - Note text
	 * 
	 */
	public void updateNote(String referenceId, String strNote){
		// Empty text removes the note instead of storing it.
		if(StringUtils.isEmpty(strNote)){
			m_noteTable.remove(referenceId);
		} else {
			m_noteTable.put(referenceId, strNote);
		}
	}
	
	/**
	 * Get the note from the note table
	 * @param referenceId
	 * @return String noteText or null
	 */
	public String getNote(String referenceId){
		return (String)m_noteTable.get(referenceId);
	}
	
	public void reset(){
	
		clearFieldDisplays();
		m_itemTable.clear();
		m_noteTable.clear();
		// Both counters go back to -1, so the next added iteration gets key 0 again.
		m_iCurrentItemId = -1;
		m_iMaxItemId = -1;
	}
	
	public void clearFieldDisplays(){
		
		// Only the first element is checked for null, so every later group must be non-null.
		if ( m_groups != null && m_groups[0] != null){
			for ( int i=0; i<m_groups.length; i++){
				for ( int j=0; j< m_groups[i].size(); j++){
					// Reset runs before the default is applied, so the default value is what
					// remains.
					m_groups[i].getField(j).reset(); 
					m_groups[i].getField(j).setValueToDefault();
				}
			}
		}
	}
	
	/**
	 * Entry point for when saving repeating sequence from host dialog
	 */
	public String saveFromDialog(){		
		// Unlike save(), this leaves navigation and error display to the calling dialog. The save
		// happens only when validation returns an empty message.
		String error = validate();
		if ( StringUtils.isEmpty(error) ){		
			doSave();
		}		
		return error;
	}
	
	public void save(){
		
		String error = validate();
		if ( StringUtils.isEmpty(error) ){		
			doSave();
			m_form.showGroup(m_returnDisplayGroup.getGroupIndex()); 
		} else {
			m_form.displayError(error);
		}
	}	
	
	protected void doSave(){
		RepeatingSequenceItem item = saveItem();
		
		if(m_sEditMode.equals("add")){
			m_field.rsItemAdded(this, item);
		} else if(m_sEditMode.equals("edit")){
			m_field.rsItemEdited(this,item, m_sReferenceId);
		} else if(m_sEditMode.equals("delete")){
			m_field.rsItemDeleted(this,item, m_sReferenceId);
		}
		
		clearFieldDisplays();
	}
	
	/**
	 * Validates all controls in the repeating sequence.
	 * 
	 * @return String error message if validation of a field or control fails. Otherwise returns the result of the field's type specific validation.
	 */
	protected String validate(){
		String sError = "";
		for ( int i=0; i<m_groups.length; i++){
			// Stops at the first group that reports an error. The type-specific check runs only
			// when every group has passed.
			sError = m_groups[i].validate();
			if ( !StringUtils.isEmpty(sError))
				break;
		}
		if ( StringUtils.isEmpty(sError)){
			// Validate any data specifics required for the field's type of control
			sError = m_field.rsValidateForType(this);
		}
		return sError;
	}
	
	public RepeatingSequenceItem saveItem(){
		
		RepeatingSequenceItem rsi = null;
		if(m_sEditMode.equals("add")){
			String referenceId = UUID.randomUUID().toString();
			rsi = new RepeatingSequenceItem(this, referenceId, "add");
			// The counter starts at -1, so the first iteration gets key 0. In add mode the item's
			// own id is a fresh UUID string, not this counter, and the item carries no reference
			// id.
			int id = ++m_iMaxItemId;
			m_itemTable.put(new Integer(id),rsi);
		} else if(m_sEditMode.equals("edit")){
			 // Reuses the stored iteration when one exists at this key, so editing it again
			 // overwrites its values instead of adding another.
			 rsi = (RepeatingSequenceItem)m_itemTable.get(new Integer(m_iCurrentItemId));
			 if ( rsi == null ){
				int id = m_iMaxItemId + 1;
				m_iMaxItemId = id;
				rsi = new RepeatingSequenceItem(this, id, "edit");
				rsi.setReferenceId(m_sReferenceId);
				m_itemTable.put(new Integer(id),rsi);
			 }
		}
		// Other modes (update, delete) make no item here, and return null.
		if ( rsi != null )
			rsi.gatherValues();
		return rsi;
	}
	
	public void updateSequenceUpdate(){
	}
	
	public String getInnerXml(){
		StringBuffer sBuf = new StringBuffer();
		
		// Keys must be Integers from 0 to m_iMaxItemId. Iterations are written in ascending key
		// order, and an entry under a higher key is never written, so any code that puts into
		// m_itemTable must also raise m_iMaxItemId.
		for ( int i=0; i<= m_iMaxItemId; i++){
			RepeatingSequenceItem rsi = (RepeatingSequenceItem)m_itemTable.get(new Integer(i));
			if ( rsi != null )
				sBuf.append(rsi.getIterationXml());
		}
		
		// Add Notes for the entire RS
		Enumeration notes = m_noteTable.keys();
		while(notes.hasMoreElements()){
			String ref = (String)notes.nextElement();
			String note = (String)m_noteTable.get(ref);
	    	// 	<Note referenceId="[reference id]">[note text]</Note>
			if(!StringUtils.isEmpty(ref) && !StringUtils.isEmpty(note)){
				sBuf.append("<Note referenceId=\"").append(ref).append("\">");
				sBuf.append(XMLUtils.formatXmlString(note));
				sBuf.append("</Note>");
			}
		}
		
		return sBuf.toString();
	}
	
	public AirMobilityForm getForm() {
		return m_form;
	}

	public AirMobilityFieldGroup[] getGroups() {
		return m_groups;
	}

	public void setGroups(AirMobilityFieldGroup[] fldGroups) {
		m_groups = fldGroups;
	}

	public AirMobilityFieldGroup getReturnDisplayGroup() {
		return m_returnDisplayGroup;
	}

	public void setReturnDisplayGroup(AirMobilityFieldGroup returnDisplayGroup) {
		this.m_returnDisplayGroup = returnDisplayGroup;
	}

	public String getEditMode() {
		return m_sEditMode;
	}

	public Hashtable getItemTable() {
		return m_itemTable;
	}

	public int getCurrentItemId() {
		return m_iCurrentItemId;
	}

	public int getMaxItemId() {
		return m_iMaxItemId;
	}

	public String getReferenceId() {
		return m_sReferenceId;
	}

	public void setItemTable(Hashtable itemTable) {
		this.m_itemTable = itemTable;
	}
	
	public Hashtable getNoteTable() {
		return m_noteTable;
	}

	public void setNoteTable(Hashtable notes) {
		this.m_noteTable = notes;
	}

	public void setCurrentItemId(int currentItemId) {
		this.m_iCurrentItemId = currentItemId;
	}

	public void setMaxItemId(int maxItemId) {
		this.m_iMaxItemId = maxItemId;
	}

	public void setEditMode(String editMode) {
		this.m_sEditMode = editMode;
	}

	public void setReferenceId(String referenceId) {
		m_sReferenceId = referenceId;
	}

	public String getKeyValue() {
		return m_sKeyValue;
	}

	public void setKeyValue(String keyValue) {
		this.m_sKeyValue = keyValue;
	}
}
