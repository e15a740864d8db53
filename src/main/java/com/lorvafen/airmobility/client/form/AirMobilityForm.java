/*
 * Holds one data-entry form as an ordered array of page groups plus a flat array of every field,
 * builds it from server XML in getFormFromXml, and then drives it page by page as commands arrive.
 * A caller fills the form, calls initialize, then launch to enter a starting group. From there
 * executeCommand moves between groups, validates, and sends the final page through completeForm to
 * verifyData, which shows a review screen before submission. Navigation state is shared through
 * m_iCurrentGroupIndex and m_iDisplay, and setCurrentBackNextCommands recomputes the back and next
 * commands whenever a group is shown. On submit, getSubmissionXml serialises field values, global
 * keys and resource usage, while subclasses supply rendering and the storage of last-known values.
 */
package com.lorvafen.airmobility.client.form;

import com.lorvafen.airmobility.client.AirMobilityApplication;
import com.lorvafen.airmobility.client.ConfigValues;
import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.android.storage.RefreshDataStore;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.field.AirMobilityFieldGroup;
import com.lorvafen.airmobility.client.field.DateTimeAirMobilityField;
import com.lorvafen.airmobility.client.field.DisplayAirMobilityField;
import com.lorvafen.airmobility.client.field.IndexedListAirMobilityField;
import com.lorvafen.airmobility.client.field.IndexedMultiListAirMobilityField;
import com.lorvafen.airmobility.client.field.ListAirMobilityField;
import com.lorvafen.airmobility.client.field.QueryIndexedListAirMobilityField;
import com.lorvafen.airmobility.client.field.ScaleAirMobilityField;
import com.lorvafen.airmobility.client.list.KeyedIndexedList;
import com.lorvafen.airmobility.client.list.ListField;
import com.lorvafen.airmobility.client.list.ListFieldDataSet;
import com.lorvafen.airmobility.client.list.ListItem;
import com.lorvafen.airmobility.client.list.ListItemCollection;
import com.lorvafen.airmobility.client.storage.RefreshDataIndex;
import com.lorvafen.airmobility.client.storage.ResourceUsageIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.utils.XMLUtils;
import com.lorvafen.airmobility.client.xml.Document;
import com.lorvafen.airmobility.client.xml.Node;
import com.lorvafen.airmobility.client.xml.NodeList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclasses supply the abstract display methods and the persistence of last-field and master-list
 * values; everything else (parsing, navigation, validation order and submission XML) is
 * implemented here against those hooks.
 */
public abstract class AirMobilityForm {
	protected AirMobilityApplication m_application;
	/**
	 * Form id; it is also the first segment of every stored value key, as in "12_3_7" for form 12,
	 * template 3, field 7.
	 */
	protected long m_iId;
	protected String m_sTitle;
	protected boolean m_isAvailable = true;
	protected String m_sUnavailableMessage;
	/**
	 * "individually" validates visible groups through validate() when VERIFY (or a review-skipping
	 * SUBMIT) arrives; "all_at_once" instead has verifyData validate every group, hidden ones
	 * included.
	 */
	protected String m_sValidateMethod = INDIVIDUALLY_VALIDATE_MEHTOD;
	protected String m_sRemoteSiteUrl;
	protected String[] m_saReloadParameters;
	/**
	 * When set, navigation only uses group 0 and, with a master list, group 1; the other groups
	 * are not navigated to.
	 */
	protected boolean m_isSinglePage;
	/**
	 * Set during parsing as soon as any field is flagged isMasterList or isStoreField.
	 */
	protected boolean m_hasMasterList;
	protected AirMobilityFieldGroup[] m_fieldGroups;
	protected AirMobilityField[] m_fields;
	/**
	 * Stays -1 unless the root node carries a numeric returnOnSubmission attribute.
	 */
	protected int m_iReturnOnSubmission = -1;
	protected boolean m_isContainer;
	/**
	 * Maps a contained application id to that application's XML text, with an XML declaration
	 * prepended so each entry is a standalone document.
	 */
	protected Hashtable m_containedFormTable = new Hashtable();
	/**
	 * Stays null until getFormFromXml assigns the root node's attributes; while it is null,
	 * getAttribute returns null and setAttribute drops the write.
	 */
	protected Hashtable m_attributes;
	protected String m_displayColor;
	protected String m_serverApiMethod;
	protected String m_DisplayContexts;
	protected String m_ChoiceSetSelectionKeys;
	protected boolean m_isHidden = false;
	protected boolean m_isHideAppBarForms = false;
	protected String m_UniqueId;
	protected String m_ForcedGlobalKeyValues;
	protected String m_ForcedMasterListValues;

	/**
	 * Set only at the very end of initialize, so a second call returns early; volatile makes the
	 * flag's latest value visible to other threads.
	 */
	protected volatile boolean m_isInitialized = false;
	/**
	 * -1 means no group is entered; showGroup then skips exitGroup, and verifyData sets it back to
	 * -1 when it leaves a group.
	 */
	protected int m_iCurrentGroupIndex = -1;
	
	/**
	 * Holds one of GROUP_DISPLAY, ADDITIONAL_DISPLAY or VERIFY_DISPLAY; executeCommand reads it to
	 * decide where BACK and VERIFY go, and reset returns it to GROUP_DISPLAY.
	 */
	protected int m_iDisplay = 0;
	public static final int GROUP_DISPLAY = 0;
	public static final int ADDITIONAL_DISPLAY = 1;
	public static final int VERIFY_DISPLAY = 2;
	/**
	 * Both commands are written by setCurrentBackNextCommands and overwritten by verifyData when
	 * the review screen opens; a null next command means no forward action is offered.
	 */
	protected AirMobilityCommand m_currentBackCommand;
	protected AirMobilityCommand m_currentNextCommand;
	
	/**
	 * True only while a launch method runs; m_isExiting likewise covers the body of exit(boolean).
	 */
	protected volatile boolean m_isLaunching = false;
	protected volatile boolean m_isExiting = false;
	/**
	 * -1 means unset; launch records the start and clears the end, submission records the end, and
	 * the submission XML carries both times only when neither is -1.
	 */
	protected long m_iStartTime = -1;
	protected long m_iEndTime = -1;
	
	/**
	 * Default validation method, matched by exact string comparison against m_sValidateMethod.
	 */
	public static final String INDIVIDUALLY_VALIDATE_MEHTOD = "individually";
	public static final String ALL_AT_ONCE_VALIDATE_METHOD = "all_at_once";

	/**
	 * Set by includeInForm when this form is the included form of a parent's group; verifyData
	 * then defers to the parent, and exit(true) steps back to the parent's previous group.
	 */
	protected AirMobilityForm m_includedByForm;
	protected int m_iIncludedByFormGroup;

	protected boolean m_allowSubmit = true;

	protected String m_sTaskId = null;
	
	/**
	 * Filled after parsing: each nonzero "group" attribute number maps to its fields in document
	 * order; fields with 0 are left out.
	 */
	public HashMap<Integer, ArrayList<AirMobilityField>> numberedFieldGroups = new HashMap<Integer, ArrayList<AirMobilityField>>();
	
	public void setTaskId(String taskId) { m_sTaskId = taskId; }
	public String getTaskId() { return m_sTaskId; }

	/**
	 * Listeners are asked in insertion order on NEXT; the first one returning true stops the
	 * default move to the next group or to completeForm.
	 */
	protected Vector m_onNextListenerList = new Vector();
	
	public void setUniqueId(String value){m_UniqueId = value;}
	
	public void ForceGlobalKeyValues(String value)
	{
		m_ForcedGlobalKeyValues = value;
	}
	
	public String GetForcedGlobalKeyValues()
	{
		return m_ForcedGlobalKeyValues;
	}
	
	public void ForceMasterListValues(String value)
	{
		m_ForcedMasterListValues = value;
	}
	
	public String GetForcedMasterListValues()
	{
		return m_ForcedMasterListValues;
	}

	/**
	 * Reads serverApiVersion from the configuration and falls back to "2" when it is missing or
	 * empty; only the exact value "1" selects the older node and attribute names in the helpers
	 * below.
	 */
	public static String getApiVersion(AirMobilityApplication application) {
		ConfigValues configValues = application.getConfigValues();
		String apiVersion = configValues.getValue("serverApiVersion");
		if (StringUtils.isEmpty(apiVersion)) apiVersion = "2";
		return apiVersion;
	}
	
	/**
	 * Each of these four helpers picks a version-1 name when the API version is "1" and the newer
	 * name for any other value, so "3" behaves like "2".
	 */
	public static String getFormNodeName(AirMobilityApplication application) {
		String apiVersion = getApiVersion(application);
		return apiVersion.equals("1") ? "Application" : "Form";
	}
	
	public static String getIdAttributeName(AirMobilityApplication application) {
		String apiVersion = getApiVersion(application);
		return apiVersion.equals("1") ? "applicationId" : "formId";
	}
	
	public static String getPageNodeName(AirMobilityApplication application) {
		String apiVersion = getApiVersion(application);
		return apiVersion.equals("1") ? "Group" : "Page";
	}
	
	public static String getSubmitCommand(AirMobilityApplication application) {
		String apiVersion = getApiVersion(application);
		return apiVersion.equals("1") ? "submitData" : "submitFormData";
	}
	
	/**
	 * Returns null both when attributes have not been parsed yet and when the key is absent.
	 */
	public String getAttribute(String key) {
		return m_attributes != null ? (String)m_attributes.get(key) : null;
	}
	
	public void setAttribute(String key, String value) {
		if (m_attributes != null) m_attributes.put(key, value);
	}
	
	/**
	 * Commands are recomputed because setCommands' last-group test depends on the parent: this
	 * form's final group offers VERIFY or SUBMIT only when the parent group index is at or past
	 * the parent's last group.
	 */
	public void includeInForm(AirMobilityForm parentForm, int parentFormGroup) {
		m_includedByForm = parentForm;
		m_iIncludedByFormGroup = parentFormGroup;
		setCommands();
	}

	public void addOnNextListener(FormCommandListener listener) {
		m_onNextListenerList.addElement(listener);
	}
	
	/**
	 * Only application, id and title are set; groups and fields stay null until setFieldGroups and
	 * setFields run, and initialize, launch and most navigation need them.
	 */
	public AirMobilityForm(AirMobilityApplication application, long formId, String title) {
		setApplication(application);
		setId(formId);
		setTitle(title);
	}
	
	/**
	 * With false, completeForm goes straight to verifyData; subclasses returning true get
	 * ADDITIONAL_DISPLAY first.
	 */
	protected boolean hasAdditionalFormDisplay() {
		return false;
	}

	/**
	 * Synchronized together with the flag, so the body runs once even if several threads call it.
	 */
	public synchronized void initialize() throws Exception {
		if (m_isInitialized) return;

		String isContainerString = getAttribute("isContainer");
		m_isContainer = (isContainerString != null && isContainerString.trim().equalsIgnoreCase("true"));
		// allowSubmit defaults to true when absent; any present value other than "true"
		// (case-insensitive, trimmed), such as "no", disables submission.
		String allowSubmitString = getAttribute("allowSubmit");
		m_allowSubmit = (allowSubmitString == null || allowSubmitString.trim().equalsIgnoreCase("true"));
		// readOnly="true" overrides allowSubmit, so a read-only form never offers VERIFY or
		// SUBMIT.
		String readOnlyString = getAttribute("readOnly");
        if (readOnlyString != null && readOnlyString.trim().equalsIgnoreCase("true")) {
        	m_allowSubmit = false;
        }
        m_displayColor = getAttribute("displayColor");

		// Must follow the attribute reads above because the commands it builds depend on
		// m_allowSubmit.
		setCommands();
		
		// Every group initializes before any group post-initializes, so postInitialize can rely on
		// all other groups already being initialized.
		for (int i = 0; i < m_fieldGroups.length; i++) {
			m_fieldGroups[i].initialize();
		}
		
		for (int i = 0; i < m_fieldGroups.length; i++) {
			m_fieldGroups[i].postInitialize();
		}
		
		// Leaves the form on GROUP_DISPLAY with no current group, so the first showGroup enters a
		// group without exiting one.
		reset();
		
		m_isInitialized = true;
	}

	/**
	 * Besides resetting each group, clears the current index so the next showGroup does not call
	 * exitGroup on a stale group.
	 */
	public void resetGroups() {
		if (m_fieldGroups != null) {
			for (int i = 0; i < m_fieldGroups.length; i++) {
				m_fieldGroups[i].reset();
			}
		}
		m_iCurrentGroupIndex = -1;
	}

	public void resetFields() {
		if (m_fields != null) {
			for (int i = 0; i < m_fields.length; i++) {
				m_fields[i].reset();
			}
		}
	}
	
	/**
	 * Display mode first, then groups, then field values; a form reset this way starts navigation
	 * from scratch.
	 */
	public void reset() {
		m_iDisplay = GROUP_DISPLAY;
		resetGroups();
		resetFields();
	}
	
	/**
	 * Unlike groupCount, this reads m_fieldGroups.length directly and so needs the groups to be
	 * set.
	 */
	public int getNumberOfGroups() { return m_fieldGroups.length; }
	
	public void showGroup(int groupIndex) { showGroup(groupIndex, null); }
	
	/**
	 * Group keys have the form "templateId_id", for example "5_2"; an empty or unmatched key
	 * leaves the display unchanged.
	 */
	public void showGroup(String groupKey) {
		AirMobilityFieldGroup fieldGroup = getGroupByKey(groupKey);
		if (fieldGroup == null) return;
		showGroup(fieldGroup.getGroupIndex());
	}
	
	/**
	 * A negative index is clamped to 0; an index at or beyond the array length is not checked and
	 * throws. Switching from group 2 to group 4 calls exitGroup on 2 and enterGroup on 4, while
	 * showing the current index again only refreshes commands and redraws.
	 */
	public void showGroup(int groupIndex, String message) {
		if (m_fieldGroups == null || m_fieldGroups.length == 0) return;
		if (groupIndex < 0) groupIndex = 0;
		if (groupIndex != m_iCurrentGroupIndex) {
			if (m_iCurrentGroupIndex >= 0) {
				m_fieldGroups[m_iCurrentGroupIndex].exitGroup();
			}
			m_fieldGroups[groupIndex].enterGroup();
			m_iCurrentGroupIndex = groupIndex;
		}
		
		// Runs after m_iCurrentGroupIndex is updated because the command choice reads that index.
		setCurrentBackNextCommands();

		// A non-empty message is shown before the group through displayGroupAfterMessage;
		// otherwise the group is drawn directly.
		if (StringUtils.isEmpty(message)) {
			displayGroup(groupIndex);
		} else {
			displayGroupAfterMessage(groupIndex, message);
		}
	}
	
	/**
	 * With groups 0 to 4 where group 4 is hidden and group 3 belongs to a repeating sequence, the
	 * walk back stops at group 2; if every group is skipped nothing is shown.
	 */
	public void showLastGroup() {
		if (m_fieldGroups == null || m_fieldGroups.length <= 0) return;
		if (m_isSinglePage) {
			// Single-page forms only ever show group 1 (with a master list) or group 0.
			showGroup(m_hasMasterList ? 1 : 0);
		} else {
			AirMobilityFieldGroup fieldGroup = m_fieldGroups[m_fieldGroups.length - 1];
			while (fieldGroup != null && (fieldGroup.isHidden() || fieldGroup.getRepeatingSequence() != null))
				fieldGroup = fieldGroup.getPreviousGroup();
			if (fieldGroup != null) {
				showGroup(fieldGroup.getGroupIndex());
			}
		}
	}
	
	/**
	 * Returns the first flagged field; any exception, including one from a null field array, is
	 * swallowed and gives null.
	 */
	public AirMobilityField getMasterListField() {
		try {
			for (int i = 0; i < m_fields.length; i++) {
				AirMobilityField field = m_fields[i];
				if (field.isMasterList()) return field;
			}
		} catch (Throwable ex) {}
		return null;
	}
	
	/**
	 * Pushes the key to every other field whose clear level is at or below the master-list
	 * field's: with a master level of 2, fields at levels 1 and 2 receive it and a field at level
	 * 3 does not.
	 */
	public void setCurrentMasterListKey(String key, AirMobilityField masterListField) {
		if (m_fields == null) return;
		for (int i = 0; i < m_fields.length; i++) {
			if (m_fields[i] == masterListField) continue;
			if (m_fields[i].getClearLevel() <= masterListField.getClearLevel()) {
				m_fields[i].setCurrentMasterListKey(key);
			}
		}
	}
	
	/**
	 * Single-page forms with a master list get EXIT and NEXT on group 0 and BACK with VERIFY (or
	 * no next without submit) on group 1; other indices keep the previous commands. Single-page
	 * forms without a master list get EXIT and SUBMIT or VERIFY depending on the skipFormReview
	 * configuration.
	 */
	public void setCurrentBackNextCommands() {
		AirMobilityFieldGroup group = null;
		AirMobilityFieldGroup nextGroup = null;
		
		if (m_isSinglePage) {
			if (m_hasMasterList) {
				if (m_iCurrentGroupIndex == 0) {
					m_currentBackCommand = AirMobilityFormCommands.FORM_COMMAND_EXIT;
					m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_NEXT;
				} else if (m_iCurrentGroupIndex == 1) {
					m_currentBackCommand = AirMobilityFormCommands.FORM_COMMAND_BACK;
					if (m_allowSubmit) {
						m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_VERIFY;
					} else {
						m_currentNextCommand = null;
					}
				}
			} else {
				m_currentBackCommand = AirMobilityFormCommands.FORM_COMMAND_EXIT;
				if (m_allowSubmit) {
                    boolean skipFormReview = CustomApplication.getAmApplication().getConfigValues().getBooleanValue("skipFormReview", false);
                    m_currentNextCommand = skipFormReview ? AirMobilityFormCommands.FORM_COMMAND_SUBMIT : AirMobilityFormCommands.FORM_COMMAND_VERIFY;
				} else {
					m_currentNextCommand = null;
				}
			}
		} else {
			// Multi-page forms need a current group here; with -1 the array access throws.
			group = m_fieldGroups[m_iCurrentGroupIndex];
			// The first group, having no previous group, offers EXIT instead of BACK.
			m_currentBackCommand = group.getPreviousGroup() == null ? AirMobilityFormCommands.FORM_COMMAND_EXIT : AirMobilityFormCommands.FORM_COMMAND_BACK;
			if (group.getNextGroup() != null) {
				nextGroup = group.getNextGroup();
				// Hidden groups are stepped over, and so are repeating-sequence groups unless the
				// current group is itself in a sequence and the candidate is not the current
				// group. From a plain group the next sequence group is therefore skipped, while
				// inside a sequence it is reachable.
				while (nextGroup != null && (nextGroup.isHidden() || (nextGroup.getRepeatingSequence() != null && (group.getRepeatingSequence() == null || nextGroup == group))))
					nextGroup = nextGroup.getNextGroup();
			} else {
				nextGroup = null;
			}
			// The last group of a repeating sequence, for example index 2 of three groups, offers
			// ADD when the edit mode is "add" and SAVE otherwise, and BACK turns into CANCEL.
			if (group.getRepeatingSequence() != null && group.getRepeatingSequenceIndex() == (group.getRepeatingSequence().getNumberOfGroups() - 1)) {
				if (group.getRepeatingSequence().getEditMode().equals("add")) {
					m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_ADD_REPEATING_SEQUENCE;									//the last one before moving on
				} else {
					m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_SAVE_REPEATING_SEQUENCE;                                      //the last one before moving on
				}
				m_currentBackCommand = AirMobilityFormCommands.FORM_COMMAND_CANCEL;
			} else if (group.getUpdateSequence() != null && group.getUpdateSequenceIndex() == (group.getUpdateSequence().getNumberOfGroups() - 1)) {
                m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_UPDATE_UPDATE_SEQUENCE;                                      //the last one before moving on
                m_currentBackCommand = AirMobilityFormCommands.FORM_COMMAND_CANCEL;
            } else {
				// Without a reachable next group the form is at its end, so the next command is
				// SUBMIT or VERIFY, or null when submission is disallowed.
				if (nextGroup == null) {
					if (m_allowSubmit) {
						boolean skipFormReview = CustomApplication.getAmApplication().getConfigValues().getBooleanValue("skipFormReview", false);
						m_currentNextCommand = skipFormReview ? AirMobilityFormCommands.FORM_COMMAND_SUBMIT : AirMobilityFormCommands.FORM_COMMAND_VERIFY;
					} else {
						m_currentNextCommand = null;
					}
				} else {
					m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_NEXT;
				}
			}
		}
	}
	public AirMobilityCommand getCurrentBackCommand() { return m_currentBackCommand; }
	public AirMobilityCommand getCurrentNextCommand() { return m_currentNextCommand; }
	
	/**
	 * Every field's value is stored as its last value first; fields whose default type is
	 * lastKnownMasterListValue and that have a current master key are also stored under a key such
	 * as "12_3_7_A" for form 12, template 3, field 7, master key "A". An exception stops the loop
	 * silently, so later fields are then not stored.
	 */
	public void updateMasterListValues() {
		try {
			for (int i = 0; i < m_fields.length; i++) {
				AirMobilityField field = m_fields[i];
				setLastFieldValue(field);
				if (field.getDefaultType() == null) continue;
				if (!field.getDefaultType().equals("lastKnownMasterListValue")) continue;
				if (StringUtils.isEmpty(field.getCurrentMasterListKey())) continue;
				storeLocalMasterListFieldValue(Long.toString(m_iId) + "_" + Long.toString(field.getTemplateId()) + "_" + Long.toString(field.getId()) + "_" + field.getCurrentMasterListKey(), field.getValue());
			}
		} catch (Throwable ex) {}
	}
	
	/**
	 * Performs the same end-time and stored-value steps as processSubmission without saving to the
	 * outbox.
	 */
	public void doSubmissionTasks() {
		m_iEndTime = System.currentTimeMillis();
		updateMasterListValues();
	}
	
	/**
	 * The end time is set before the outbox save, so the saved submission carries both timing
	 * attributes once launch has set the start time.
	 */
	public void processSubmission() {
		m_iEndTime = System.currentTimeMillis();
		updateMasterListValues();
		
		try {
			m_application.saveToOutBox(this);
		} catch (Throwable ex) {
			// The only command offered is CURRENT_OK, which executeCommand turns into a return to
			// the review screen or to the current group.
			AirMobilityCommand commands[] = {AirMobilityFormCommands.FORM_COMMAND_CURRENT_OK};
			displayMessage("Submission Error", StringUtils.getErrorDisplay(ex), commands);
		}
	}

	/**
	 * Groups are notified before fields, and FormsManager is told last with this form's id and
	 * task id.
	 */
	public void afterSubmission() {
		for (int i = 0; i < m_fieldGroups.length; i++) {
			m_fieldGroups[i].afterSubmission();
		}
		for (int i = 0; i < m_fields.length; i++) {
			m_fields[i].afterSubmission();
		}
		FormsManager.ListFormCompleted(this.getId(), getTaskId());
	}

	/**
	 * After verifyData has cleared the current index to -1, showGroup clamps it and group 0 is
	 * shown.
	 */
	public void cancelSubmission() {
		showGroup(m_iCurrentGroupIndex);
	}
	
	/**
	 * The argument format is "operation;templateId_fieldId", such as "value;3_7" or "type;3_7"; an
	 * unknown operation or missing field yields null, and fewer than two parts throws.
	 */
	public String queryValue(String args) {
		String[] queryArgs = StringUtils.split(args, ';');
		AirMobilityField field = getFieldByKey(queryArgs[1]);
		String value = null;
		if (field != null) {
			if (queryArgs[0].equals("value")) value = field.getValue();
			else if (queryArgs[0].equals("type")) value = field.getType();
		}
		return value;
	}
	
	/**
	 * The format is "operation;templateId_fieldId;v1|v2|...". With "value;3_7;Red|Blue" and a
	 * multi-list value "Blue;Green", only the first selection "Blue" is compared and the result is
	 * true; an empty field value never matches.
	 */
	public boolean matchFieldValueQuery(String args) {
		boolean isMatch = false;
		String[] queryArgs = StringUtils.split(args, ';');
		String[] fieldKeyParts = StringUtils.split(queryArgs[1], '_');
		AirMobilityField field = getFieldByIds(Long.parseLong(fieldKeyParts[0]), Long.parseLong(fieldKeyParts[1]));
		if (field != null) {
			String[] values = StringUtils.split(queryArgs[2], '|');
			String value = null;
			if (queryArgs[0].equals("value")) value = field.getValue();
			else if (queryArgs[0].equals("type")) value = field.getType();
			if (!StringUtils.isEmpty(value)) {
				if (field instanceof IndexedMultiListAirMobilityField) {
					String[] sValues = StringUtils.split(value, ';');
					if (sValues.length > 0) {
						for (int i = 0; i < values.length; i++) {
							if (values[i] != null && values[i].equals(sValues[0])) {
								isMatch = true;
								break;
							}
						}
					}
				} else {
					for (int i = 0; i < values.length; i++) {
						if (values[i] != null && values[i].equals(value)) {
							isMatch = true;
							break;
						}
					}
				}
			}
		}
		return isMatch;
	}
	
	/**
	 * Every field except the one that changed is updated (null updates them all), then every group
	 * re-evaluates its hide rules, and finally only the current group refreshes its display.
	 */
	protected void updateFieldsForChangedData(AirMobilityField updatedField) {
		if (m_fields != null) {
			for (int i = 0; i < m_fields.length; i++) {
				if (updatedField == null || m_fields[i] != updatedField) m_fields[i].updateForChangedData();
			}
		}
		if (m_fieldGroups != null) {
			for (int groupIndex = 0; groupIndex < m_fieldGroups.length; groupIndex++) {
				AirMobilityFieldGroup group = getGroup(groupIndex);
				if (group != null) group.checkForHide();
			}
			if (getCurrentGroupIndex() >= 0 && getCurrentGroupIndex() < m_fieldGroups.length) m_fieldGroups[getCurrentGroupIndex()].updateForChangedData();
		}
	}
	
	/**
	 * Dispatches a command against the current group: forward commands may validate and then
	 * advance, complete or submit; back-type commands walk backwards through visible groups or
	 * sequences; the remaining commands reset, exit, show info, commit sequences, or fall through
	 * to otherCommands.
	 */
	public void executeCommand(AirMobilityCommand command) {
		AirMobilityFieldGroup fieldGroup = null;
		AirMobilityFieldGroup nextGroup = null;
		if (m_iCurrentGroupIndex >= 0) fieldGroup = m_fieldGroups[m_iCurrentGroupIndex];
		// When the current group's first field is a multi-list, SELECT_FROM_LIST does not enter
		// the forward branch and falls through to otherCommands.
		boolean isMultiListSelect = fieldGroup != null && fieldGroup.getField(0) != null && fieldGroup.getField(0) instanceof IndexedMultiListAirMobilityField;
        // True only for a SUBMIT command when skipFormReview is configured; such a submit is
        // validated like VERIFY and then handed straight to verifyDataSubmission.
        boolean skipFormReview = CustomApplication.getAmApplication().getConfigValues().getBooleanValue("skipFormReview", false) && command == AirMobilityFormCommands.FORM_COMMAND_SUBMIT;
        if (skipFormReview || command == AirMobilityFormCommands.FORM_COMMAND_NEXT || command == AirMobilityFormCommands.FORM_COMMAND_VERIFY || (command == AirMobilityFormCommands.FORM_SELECT_FROM_LIST && !isMultiListSelect)) {
			String errorString = "";
			// NEXT never validates here; validation runs only for VERIFY or a review-skipping
			// SUBMIT under the individual method, and validate() itself shows the failing group.
			if ((skipFormReview || command == AirMobilityFormCommands.FORM_COMMAND_VERIFY) && m_sValidateMethod.equals(INDIVIDUALLY_VALIDATE_MEHTOD)) {
				if (fieldGroup != null) {
					errorString = validate();
				}
			}
			
			// validate() returns null when everything passes, and that also counts as success.
			if (errorString != null && !errorString.equals("")) {
				displayError(errorString);
			} else { //Current group validated, continue verifying data
                if (skipFormReview) {
                    m_application.verifyDataSubmission(this);
                } else {
                    if (command == AirMobilityFormCommands.FORM_COMMAND_NEXT || (command == AirMobilityFormCommands.FORM_SELECT_FROM_LIST && !isMultiListSelect)) {
                        if (fieldGroup != null) {
                            nextGroup = fieldGroup.getNextGroup();
                            // Uses the same skipping rule as setCurrentBackNextCommands, extended
                            // to also step over update-sequence groups unless the current group is
                            // in one.
                            while (nextGroup != null && (nextGroup.isHidden() || (nextGroup.getRepeatingSequence() != null && (fieldGroup.getRepeatingSequence() == null || nextGroup == fieldGroup)) || (nextGroup.getUpdateSequence() != null && (fieldGroup.getUpdateSequence() == null || nextGroup == fieldGroup))))
                                nextGroup = nextGroup.getNextGroup();
                        }
                        boolean handled = false;
                        // Listeners get the current and computed next group; when one handles the
                        // move, no group change happens here.
                        for (int i = 0; i < m_onNextListenerList.size(); i++) {
                            FormCommandListener listener = (FormCommandListener) m_onNextListenerList.elementAt(i);
                            handled = listener.handleNext(this, fieldGroup, nextGroup);
                            if (handled == true) break;
                        }

                        // Without a reachable next group the form is finished, and completeForm
                        // decides between the additional display and the review screen.
                        if (!handled) {
                            if (nextGroup != null) {
                                showGroup(nextGroup.getGroupIndex());
                            } else {
                                completeForm();
                            }
                        }
                    } else if (command == AirMobilityFormCommands.FORM_COMMAND_VERIFY || (command == AirMobilityFormCommands.FORM_SELECT_FROM_LIST && !isMultiListSelect)) { //verifying data
                        // A VERIFY issued from the additional display goes to the review screen;
                        // otherwise completeForm runs first.
                        if (m_iDisplay == ADDITIONAL_DISPLAY) {
                            verifyData();
                        } else {
                            completeForm();
                        }
                    }
                }
			}
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_BACK || command == AirMobilityFormCommands.FORM_COMMAND_CANCEL || command == AirMobilityFormCommands.FORM_COMMAND_CURRENT_BACK) {	//don't send to group, use back button
			// On the review screen, a subclass can route BACK into its additional display by
			// returning true from backIntoAdditionalEndOfFormProcessing.
			if (m_iDisplay == VERIFY_DISPLAY && backIntoAdditionalEndOfFormProcessing()) {
				m_iDisplay = ADDITIONAL_DISPLAY;
			} else if (m_iDisplay == ADDITIONAL_DISPLAY || m_iDisplay == VERIFY_DISPLAY) {
				m_iDisplay = GROUP_DISPLAY;
				showLastGroup();
			} else {
				m_iDisplay = GROUP_DISPLAY;
				if (fieldGroup != null) {
					// Inside a repeating or update sequence, CURRENT_BACK stays on the current
					// group and BACK goes to the previous non-hidden group; when that step leaves
					// this repeating sequence and a return group exists, the return group is shown
					// instead.
					if (fieldGroup.getRepeatingSequence() != null || fieldGroup.getUpdateSequence() != null) {
						RepeatingSequence rs = fieldGroup.getRepeatingSequence() != null ? fieldGroup.getRepeatingSequence() : fieldGroup.getUpdateSequence();
						if (command == AirMobilityFormCommands.FORM_COMMAND_CURRENT_BACK) {
							nextGroup = fieldGroup;
						} else {
							nextGroup = fieldGroup.getPreviousGroup();
						}
						//get to a non-hidden group
						while (nextGroup != null && nextGroup.isHidden()) nextGroup = nextGroup.getPreviousGroup();
						if (nextGroup == null || nextGroup.getRepeatingSequence() == null || nextGroup.getRepeatingSequence() != rs) {
							if (rs.getReturnDisplayGroup() != null) {
								showGroup(rs.getReturnDisplayGroup().getGroupIndex());
								return;
							}
						}
						if (nextGroup != null) {
							showGroup(nextGroup.getGroupIndex());
						}
					} else {	//in the normal group sequence
						// In the normal sequence, hidden groups and sequence groups are stepped
						// over unless the current group is itself in a sequence; with nothing left
						// before it, the form asks the application whether to exit.
						if (command == AirMobilityFormCommands.FORM_COMMAND_CURRENT_BACK) {
							nextGroup = fieldGroup;
						} else {
							nextGroup = fieldGroup.getPreviousGroup();
						}
						//get to a non-hidden group
						while (nextGroup != null && (nextGroup.isHidden() || (nextGroup.isRepeatingOrUpdateSequence() && (fieldGroup.isRepeatingOrUpdateSequence() == false || nextGroup == fieldGroup))))
							nextGroup = nextGroup.getPreviousGroup();
						if (nextGroup != null) {
							showGroup(nextGroup.getGroupIndex());
						} else {
							m_application.verifyExit(this);
						}
					}
				}
			}
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_CURRENT_OK) {
			// CURRENT_OK dismisses a message: from the review screen it rebuilds the review,
			// otherwise it redraws the current group.
			if (m_iDisplay == VERIFY_DISPLAY) {
				verifyData();
			} else {
				showGroup(m_iCurrentGroupIndex);
			}
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_SUBMIT || command == AirMobilityFormCommands.FORM_COMMAND_RETRY) {	//submit sent from the verify page
			m_application.verifyDataSubmission(this);
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_MORE) {
			reset();
			showGroup(0);			
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_RETURN) {
			reset();
			m_application.refresh(this, null);
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_EXIT) {
			m_application.verifyExit(this);
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_SHOW_INFO) {
			if (fieldGroup != null) fieldGroup.showInfo();
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_SAVE_REPEATING_SEQUENCE || command == AirMobilityFormCommands.FORM_COMMAND_UPDATE_UPDATE_SEQUENCE || command == AirMobilityFormCommands.FORM_COMMAND_ADD_REPEATING_SEQUENCE) {
			RepeatingSequence repeatingSequence = fieldGroup.getRepeatingSequence() != null ? fieldGroup.getRepeatingSequence() : fieldGroup.getUpdateSequence();
			if (fieldGroup != null && repeatingSequence != null) {
				if (command == AirMobilityFormCommands.FORM_COMMAND_SAVE_REPEATING_SEQUENCE || command == AirMobilityFormCommands.FORM_COMMAND_ADD_REPEATING_SEQUENCE) {
					repeatingSequence.save();
					showGroup(repeatingSequence.getReturnDisplayGroup().getGroupIndex());
				} else {
					repeatingSequence.updateSequenceUpdate();
					simpleReload(true);
				}
			}
		} else otherCommands(command);
	}

	/**
	 * Subclasses with an additional display get doAdditionalEndOfFormProcessing and
	 * ADDITIONAL_DISPLAY; a later VERIFY from that display reaches verifyData.
	 */
	protected void completeForm() {
		if (hasAdditionalFormDisplay() == true) {
			doAdditionalEndOfFormProcessing();
			m_iDisplay = ADDITIONAL_DISPLAY;
		} else {
			verifyData();
		}
	}
	
	/**
	 * Hook for commands not handled above; the base implementation ignores them.
	 */
	protected void otherCommands(AirMobilityCommand command) {
		return;
	}
	
	/**
	 * Checks groups in order and skips hidden and sequence groups; the first failing group is
	 * shown and its message returned, and null means every checked group passed.
	 */
	public String validate() {
		for (int i = 0; i < m_fieldGroups.length; i++) {
			AirMobilityFieldGroup fieldGroup = m_fieldGroups[i];
			if (!fieldGroup.isHidden() && fieldGroup.getUpdateSequence() == null && fieldGroup.getRepeatingSequence() == null) {
				String errorMessage = fieldGroup.validate();
				if (!StringUtils.isEmpty(errorMessage)) {
					showGroup(i);
					return errorMessage;
				}
			}
		}
		return null;
	}
	
	/**
	 * An included form defers to its parent so the review covers the parent form. Under the
	 * all-at-once method, the first failing group is shown with its message and the review does
	 * not open.
	 */
	public void verifyData() {
		if (m_includedByForm != null) {
			m_includedByForm.verifyData();
		} else {
			boolean allowVerify = true;
			if (m_sValidateMethod.equals(ALL_AT_ONCE_VALIDATE_METHOD)) {
				for (int i = 0; i < m_fieldGroups.length; i++) {
					AirMobilityFieldGroup fieldGroup = m_fieldGroups[i];
					String errorMessage = fieldGroup.validate();
					if (!StringUtils.isEmpty(errorMessage)) {
						showGroup(i, errorMessage);
						allowVerify = false;
						break;
					}
				}
			}
			
			if (allowVerify) {
				// Entering the review screen replaces the group commands with CURRENT_BACK and
				// SUBMIT, which executeCommand uses to return or submit.
				m_iDisplay = VERIFY_DISPLAY;
				m_currentBackCommand = AirMobilityFormCommands.FORM_COMMAND_CURRENT_BACK;
				m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_SUBMIT;
				// The group is exited and the index cleared only when the index is above 0, so a
				// current group 0 stays entered and its index is kept.
				if (m_fieldGroups != null && m_iCurrentGroupIndex > 0) {
					m_fieldGroups[m_iCurrentGroupIndex].exitGroup();
					m_iCurrentGroupIndex = -1;
				}
				
				AirMobilityCommand commands[] = {AirMobilityFormCommands.FORM_COMMAND_CURRENT_BACK, AirMobilityFormCommands.FORM_COMMAND_SUBMIT};
				displayVerifyMessage("Verify Data", getVerifyDataDisplay(), commands);
			}
		}
	}
	
	public void displayVerifyMessage(String title, String message, AirMobilityCommand[] commands) {
		displayMessage(title, message, commands);
	}
		
	/**
	 * Redraws the current group only when one is entered.
	 */
	public void refereshGroupDisplay() {
		if (m_iCurrentGroupIndex >= 0) displayGroup(m_iCurrentGroupIndex);
	}
	
	public abstract void displayMessage(String title, String displayMessage, AirMobilityCommand[] commands);
	public abstract void displayError(String errorMessage);
	public abstract void displayError(String errorMessage, String title);
	protected abstract void displayGroup(int index);
	protected abstract void displayGroupAfterMessage(int index, String message);
	
	/**
	 * Builds a two-command array for each group: EXIT on group 0 and BACK elsewhere, then NEXT
	 * except on the final group, which gets SUBMIT or VERIFY (or null without submit). Included at
	 * parent group 1 of 3 groups, 1 is below 2, so the final group still gets NEXT.
	 */
	public void setCommands() {
		boolean isLastGroup = false;
		for (int i = 0; i < m_fieldGroups.length; i++) {
			isLastGroup = (!hasAdditionalFormDisplay() && i == m_fieldGroups.length - 1) ? ((m_includedByForm == null || m_iIncludedByFormGroup >= (m_includedByForm.groupCount() - 1)) ? true : false) : false;
			AirMobilityCommand commands[] = {(i == 0 ? AirMobilityFormCommands.FORM_COMMAND_EXIT : AirMobilityFormCommands.FORM_COMMAND_BACK) ,  isLastGroup ? (m_allowSubmit ? (CustomApplication.getAmApplication().getConfigValues().getBooleanValue("skipFormReview", false) ? AirMobilityFormCommands.FORM_COMMAND_SUBMIT : AirMobilityFormCommands.FORM_COMMAND_VERIFY) : null) : AirMobilityFormCommands.FORM_COMMAND_NEXT};
			// The last group of a repeating sequence gets SAVE here regardless of edit mode, and
			// the last group of an update sequence gets UPDATE.
			if (m_fieldGroups[i].getRepeatingSequence() != null && m_fieldGroups[i].getRepeatingSequenceIndex() == (m_fieldGroups[i].getRepeatingSequence().getNumberOfGroups() - 1)) {
				commands[1] = AirMobilityFormCommands.FORM_COMMAND_SAVE_REPEATING_SEQUENCE;                                      //the last one before moving on
			} else if (m_fieldGroups[i].getUpdateSequence() != null && m_fieldGroups[i].getUpdateSequenceIndex() == (m_fieldGroups[i].getUpdateSequence().getNumberOfGroups() - 1)) {
				commands[1] = AirMobilityFormCommands.FORM_COMMAND_UPDATE_UPDATE_SEQUENCE;                                      //the last one before moving on
			}
			m_fieldGroups[i].setCommands(commands);
		}
	}
	
	/**
	 * A form flagged unavailable shows a message built from its title and a resource string unless
	 * a custom unavailable message was parsed. Single-page forms launch groups 0 and 1, and show
	 * group 1 only with a master list and a keyed group whose index is above 0. Multi-page forms
	 * launch every group, link included forms to this one, and show the keyed group; an empty or
	 * unknown key shows nothing.
	 */
	public void launch(String groupKey, boolean resetFields) {
		m_isLaunching = true;
		if (m_isAvailable) {
			m_iStartTime = System.currentTimeMillis();
			m_iEndTime = -1;

			if (m_isSinglePage) {
				m_fieldGroups[0].launchForm();
				if (m_hasMasterList && m_fieldGroups.length > 1) m_fieldGroups[1].launchForm();
				AirMobilityFieldGroup group = null;
				showGroup(m_hasMasterList && (group = getGroupByKey(groupKey)) != null && group.getGroupIndex() > 0 ? 1 : 0);
			} else {
				for (int i = 0; i < m_fieldGroups.length; i++) {
					m_fieldGroups[i].launchForm();
					if (m_fieldGroups[i].getIncludedForm() != null) m_fieldGroups[i].getIncludedForm().includeInForm(this, i);
				}
				showGroup(groupKey);
			}
		} else {
			String message = "";
			if (StringUtils.isEmpty(m_sUnavailableMessage)) {
				message = m_sTitle + " " + CustomApplication.getAppContext().getString(R.string.form_unavailable);
			} else {
				message = m_sUnavailableMessage;	
			}
			m_application.displayFormUnavailableMessage(message);
		}
		m_isLaunching = false;
	}
	
	/**
	 * Works like the keyed launch but starts from a group number and then moves past hidden
	 * groups: starting at 2 with group 2 hidden after checkForHide and group 3 visible, group 3 is
	 * shown.
	 */
	public void launch(int groupNumber, boolean resetFields) {
		m_isLaunching = true;
		if (m_isAvailable) {
			m_iStartTime = System.currentTimeMillis();
			m_iEndTime = -1;

			if (m_isSinglePage) {
				m_fieldGroups[0].launchForm();
				if (m_hasMasterList && m_fieldGroups.length > 1) m_fieldGroups[1].launchForm();
				showGroup(m_hasMasterList && groupNumber > 0 ? 1 : 0);
			} else {
				for (int i = 0; i < m_fieldGroups.length; i++) {
					m_fieldGroups[i].launchForm();
					if (m_fieldGroups[i].getIncludedForm() != null) m_fieldGroups[i].getIncludedForm().includeInForm(this, i);
				}

				for (int i = groupNumber; i < m_fieldGroups.length; i++) {
					m_fieldGroups[groupNumber].checkForHide();
					if (m_fieldGroups[groupNumber].isHidden()) {
						groupNumber++;
					} else {
						break;
					}
				}

				showGroup(groupNumber);
			}
		} else {
			String message = "";
			if (StringUtils.isEmpty(m_sUnavailableMessage)) {
				message = m_sTitle + " " + CustomApplication.getAppContext().getString(R.string.form_unavailable);
			} else {
				message = m_sUnavailableMessage;	
			}
			m_application.displayFormUnavailableMessage(message);
		}
		m_isLaunching = false;
	}
	
	/**
	 * When fields are reset, dependent fields, group hide rules and the current group are
	 * recomputed against the fresh values.
	 */
	public void afterLaunch(boolean resetFields) {
		if (resetFields) updateFieldsForChangedData(null);
	}
	
	protected void cleanUpForExit() {
		//Sub-classes should override
		return;
	}
	
	/**
	 * An included form that is not the parent's first group returns to the parent's previous
	 * group, so exiting from parent group 3 shows group 2. Otherwise the form cleans up, resets,
	 * calls exitForm on every group and, when asked, tells the application to exit. Both paths
	 * then notify FormsManager and run afterExit.
	 */
	public void exit(boolean callExitForm) {
		m_isExiting = true;
		if (callExitForm && m_includedByForm != null && m_iIncludedByFormGroup > 0) {
			m_includedByForm.showGroup(m_iIncludedByFormGroup - 1);
		} else {
			cleanUpForExit();
			reset();
			for (int i = 0; i < m_fieldGroups.length; i++) {
				m_fieldGroups[i].exitForm();
			}
			if (callExitForm) {
				m_application.exitForm();
			}
		}
		FormsManager.LeaveForm(this, 0, true);
		afterExit();
		m_isExiting = false;
	}
	
	protected void afterExit() {
		return;
	}
	
	public void launch(boolean resetFields) {
		launch(0, resetFields);
	}
	
	public void exit() {
		exit(true);
	}
	
	/**
	 * Both counts treat an unset array as 0.
	 */
	public int size(){ return m_fields == null ? 0 : m_fields.length; }
	public int groupCount() { return m_fieldGroups == null ? 0 : m_fieldGroups.length; }
	public AirMobilityFieldGroup getGroup(int index) { return m_fieldGroups[index]; }
	
	/**
	 * Required fields get a trailing asterisk, so prompt "Name" becomes "Name*".
	 */
	protected String getDisplayText(int index){
		String displayText = m_fields[index].getPrompt();
		displayText += m_fields[index].isRequired() ? "*" : "";
		return displayText;
	}
	
    /**
     * Loads a saved submission back into the fields. The first DataSubmission node's form id is
     * read with the version-specific attribute name, and populateAdditionalSubmissionAttributes
     * runs before ids of 0 or less are rejected. Each Field node is matched by templateId and id,
     * and nodes with missing, unparsable or non-positive ids are skipped.
     */
    public void populateFieldValues(String xml) throws Exception {
		try {
			try {
	    		Document document = new Document();
	    		document.initialize(xml);
	    		NodeList subs = document.getNodeList("/AirMobilityClientMessage/DataSubmission");
	    		if (subs != null && subs.size() > 0) {
		    		Node sub = subs.getNode(0);
		    		long formId = Long.parseLong(sub.getAttribute(getIdAttributeName(m_application)));
		    		populateAdditionalSubmissionAttributes(sub);
		    		if (formId <= 0) throw new Exception("Invalid form ID.");
		    		NodeList fields = sub.getAllChildNodes("Field");
		    		for (int fieldIndex = 0; fieldIndex < fields.size(); fieldIndex++) {
		    			Node fieldNode = fields.getNode(fieldIndex);
		    			long templateId = 0;
		    			long id = 0;
		    			try {
			    			templateId = Long.parseLong(fieldNode.getAttribute("templateId"));
			    			id = Long.parseLong(fieldNode.getAttribute("id"));
		    			} catch (Exception ex) {
		    			}
		    			if (templateId > 0 && id > 0) {
		    				AirMobilityField field = getFieldByIds(templateId, id);
		    				if (field != null) {
		    					// Display fields always return to their default value rather than
		    					// taking the saved one.
		    					if (field instanceof DisplayAirMobilityField) {
		    						field.setValue(field.getDefaultValue());
		    					} else {
			    					String value = null;
			   	    				Node valueNode = fieldNode.getFirstChildNode("Value");
			   	    				// Saved values are trimmed, and a missing or empty Value node
			   	    				// sets the field to an empty string.
			   	    				if (valueNode != null && !StringUtils.isEmpty(valueNode.getCData())) value = valueNode.getCData().trim();
			   	    				if (StringUtils.isEmpty(value)) {
			   	    					field.setValue("");
			   	    				} else {
			   	    					field.setValue(value);
			   	    				}
		    					}
		   	    				field.exitField();
		    				}
		    			}
		    		}
	    		}
	    	} catch (IllegalArgumentException ex) {
	    		// A NumberFormatException from the form id parse is an IllegalArgumentException,
	    		// so after both wraps the caller sees "Error parsing record data: Invalid record
	    		// data.".
	    		throw new Exception("Invalid record data.");
	    	}
    	} catch (Throwable ex) {
    		String message = ex.getMessage();
    		// Exceptions without a message, such as a NullPointerException, are reported as "Null
    		// pointer.".
    		if (message == null) message = "Null pointer.";
    		throw new Exception("Error parsing record data: " + message);
    	}
    }
	
	public String getFieldValue(int index) { return m_fields[index].getValue(); }
	
	/**
	 * Builds the key "formId_templateId_fieldId", for example "12_3_7", and hands the field's
	 * current value to the subclass store.
	 */
	public void setLastFieldValue(AirMobilityField field) {
		setLastFieldValue(Long.toString(getId()) + "_" + Long.toString(field.getTemplateId()) + "_" + Long.toString(field.getId()), field.getValue());
	}

	public void setLastFieldValue(AirMobilityField field, String value) {
		setLastFieldValue(Long.toString(getId()) + "_" + Long.toString(field.getTemplateId()) + "_" + Long.toString(field.getId()), value);
	}

	public abstract void setLastFieldValue(String key, String value);
	public abstract void storeLocalMasterListFieldValue(String key, String value);
	public abstract void removeStoredWhittledValues();
	/**
	 * Writes only the in-memory table that getFormFromXml fills from Default Value nodes and
	 * LastKnownMasterListValues.
	 */
	public void setLastMasterListFieldValue(String key, String value) {
		m_masterListValuesTable.put(key, value);
	}

	/**
	 * Returns null unless the field has a current master-list key; otherwise the value is looked
	 * up under "formId_templateId_fieldId_masterKey".
	 */
	public String getLastMasterListFieldValue(AirMobilityField field) {
		String returnValue = null;
		if (!StringUtils.isEmpty(field.getCurrentMasterListKey())) {
			returnValue = getLastMasterListFieldValue(Long.toString(getId()) + "_" + Long.toString(field.getTemplateId()) + "_" + Long.toString(field.getId()) + "_" + field.getCurrentMasterListKey());
		}
		return returnValue;
	}
	/**
	 * Uses the FormsManager value of the field's default global key in place of a master-list key;
	 * with no global value the result is null.
	 */
	public String getLastGlobalFieldValue(AirMobilityField field) {
		String returnValue = null;
		String globalValue = FormsManager.getGlobalKeyValue(field.getDefaultGlobalKey());
		if (!StringUtils.isEmpty(globalValue)) {
			returnValue = getLastMasterListFieldValue(Long.toString(getId()) + "_" + Long.toString(field.getTemplateId()) + "_" + Long.toString(field.getId()) + "_" + globalValue);
		}
		return returnValue;
	}
	
	/**
	 * Reads only the in-memory table, without the local-store lookup that
	 * getLastMasterListFieldValue(String) performs first.
	 */
	public String getMasterListSpecificValue(AirMobilityField field) {
		return (String)m_masterListValuesTable.get(Long.toString(getId()) + "_" + Long.toString(field.getTemplateId()) + "_" + Long.toString(field.getId()) + "_" + field.getCurrentMasterListKey());
	}

	/**
	 * A non-empty locally stored value wins; an empty or missing one falls back to the in-memory
	 * table, which may also return null.
	 */
	public String getLastMasterListFieldValue(String key) {
		String value = getLocalMasterListFieldValue(key);
		if (!StringUtils.isEmpty(value)) return value;
		return (String)m_masterListValuesTable.get(key);
	}

	public void setFieldValue(int index, String value) {m_fields[index].setValue(value);}
	public abstract void updateAllFields(AirMobilityField masterListField);
	
	/**
	 * Collects each field's review value by field key; if two fields share a key, the later one's
	 * value is kept.
	 */
	public String getVerifyDataDisplay() {
		Hashtable fieldTable = new Hashtable();
		for (int i = 0; i < m_fields.length; i++) {
			AirMobilityField field = m_fields[i];
			fieldTable.put(field.getKey(), field.getReviewValue());
		}
		return getVerifyDataDisplay(fieldTable);
	}

	/**
	 * Fields of included forms come first as "n: value" lines without prompts. Own fields follow
	 * with the prompt and an indented value, and multi-list values are split on ';' onto separate
	 * lines. Display fields, hidden fields, and fields on hidden or repeating-sequence groups are
	 * not numbered. With "Name" = Ann and a multi-list "Color" = "Red;Blue", the text reads "1:
	 * Name / Ann / 2: Color / Red / Blue", each part on its own line.
	 */
	public String getVerifyDataDisplay(Hashtable fieldTable) {
		int counter = 0;
		StringBuffer returnStringBuffer  = new StringBuffer();
		
		for (int i = 0; i < m_fieldGroups.length; i++) {
			AirMobilityForm groupForm = m_fieldGroups[i].getIncludedForm();
			if (groupForm != null) {
				for (int x = 0; x < groupForm.size(); x++) {
					AirMobilityField field = groupForm.getField(x);
					// Included fields are looked up in the same table by their own key, and a
					// missing value prints as empty.
					String value = (String)fieldTable.get(field.getKey());
					if (StringUtils.isEmpty(value)) value = "";
					if (field instanceof DisplayAirMobilityField || field.isHidden()) continue;
					counter += 1;
					returnStringBuffer.append( Integer.toString( counter) + ": " + value + "\r\n");
				}
			}
		}
		
		for (int i = 0; i < m_fields.length; i++) {
			AirMobilityField field = m_fields[i];
			String value = (String)fieldTable.get(field.getKey());
			if (StringUtils.isEmpty(value)) value = "";
			if (!(field instanceof DisplayAirMobilityField) && !field.getGroup().isHidden() && field.getGroup().getRepeatingSequence() == null && !field.isHidden()) {
				counter += 1;
				returnStringBuffer.append(Integer.toString(counter));
				returnStringBuffer.append(": ");
				returnStringBuffer.append(field.getPrompt());
				if (field instanceof IndexedMultiListAirMobilityField) {
					if (StringUtils.isEmpty(value)) {
						returnStringBuffer.append("\r\n");
					} else {
						String[] multiValues = StringUtils.split(value, ';');
						for (int trueValue = 0; trueValue < multiValues.length; trueValue++){
							returnStringBuffer.append("\r\n   ");
							returnStringBuffer.append(multiValues[trueValue]);
						}
					}
				} else {
					returnStringBuffer.append("\r\n   ");
					returnStringBuffer.append(value);
				}
			}
			// A separating line break follows every own field except the last, including fields
			// that were not printed.
			if (i < m_fields.length - 1) returnStringBuffer.append("\r\n");
		}
		
		return returnStringBuffer.toString();
	}
	
	public int getDisplayMode() {return m_iDisplay;}
	
	public AirMobilityField getField(int index) { return m_fields[index]; }
	
	/**
	 * Linear search returning the first field matching both ids, or null when none matches.
	 */
	public AirMobilityField getFieldByIds(long templateId, long fieldId) {
		AirMobilityField field = null;
		for (int i = 0; i < m_fields.length; i++) {
			if (m_fields[i].getTemplateId() == templateId && m_fields[i].getId() == fieldId) {
				field = m_fields[i];
				break;
			}
		}
		return field;
	}

	/**
	 * The key "templateId_fieldId", such as "3_7", is split on '_' and parsed with
	 * Integer.parseInt, so non-numeric or out-of-int parts throw; an empty key gives null.
	 */
	public AirMobilityField getFieldByKey(String key) {
		AirMobilityField field = null;
		if (!StringUtils.isEmpty(key)) {
			String[] keyArray = StringUtils.split(key, '_');
			field = getFieldByIds(Integer.parseInt(keyArray[0]), Integer.parseInt(keyArray[1]));
		}
		return field;
	}
	
	public AirMobilityFieldGroup getGroupByIds(long templateId, long groupId) {
		AirMobilityFieldGroup fieldGroup = null;
		for (int i = 0; i < m_fieldGroups.length; i++) {
			if (m_fieldGroups[i].getTemplateId() == templateId && m_fieldGroups[i].getId() == groupId) {
				fieldGroup = m_fieldGroups[i];
				break;
			}
		}
		return fieldGroup;
	}

	public AirMobilityFieldGroup getGroupByKey(String key) {
		AirMobilityFieldGroup fieldGroup = null;
		if (!StringUtils.isEmpty(key)) {
			String[] keyArray = StringUtils.split(key, '_');
			fieldGroup = getGroupByIds(Integer.parseInt(keyArray[0]), Integer.parseInt(keyArray[1]));
		}
		return fieldGroup;
	}
	
	/**
	 * Static form used during parsing, while the form's own group array is not yet set.
	 */
	private static AirMobilityFieldGroup getGroupByIds(AirMobilityFieldGroup[] groups, long templateId, long groupId) {
		AirMobilityFieldGroup fieldGroup = null;
		for (int i = 0; i < groups.length; i++) {
			if (groups[i].getTemplateId() == templateId && groups[i].getId() == groupId) {
				fieldGroup = groups[i];
				break;
			}
		}
		return fieldGroup;
	}
	
	/**
	 * Builds a complete form from its XML definition: root attributes, then Section and Page nodes
	 * into groups, then Field nodes into typed fields. Cross-references such as conditional
	 * parents, numbered groupings and repeating or update sequences are resolved only after every
	 * group and field exists. The arrays are installed on the form near the end.
	 */
	public static AirMobilityForm getFormFromXml(AirMobilityApplication application, long formId, String formXmlContent, FormInitListener initListener) throws Exception {
		// Empty content fails before any parsing with a localized message.
		if (StringUtils.isEmpty(formXmlContent)) {
			throw new Exception(CustomApplication.getAppContext().getString(R.string.form_data_missing));
		}
		
		AirMobilityForm form = null;
		AirMobilityFieldGroup fieldGroup = null;
		long groupTemplateId = 0;
		long groupId = 0;

		AirMobilityField field = null;
		
		Vector groupVector = new Vector();
		Vector fieldVector = new Vector();
		
		// Variables to extract the xml data
		Document document = null;
        NodeList sectionsList = null;
        Node sectionNode = null;
        NodeList groupsList = null;
        Node groupNode = null;
        NodeList fieldList = null;
        Node fieldNode = null;
		String prompt = null;
		String displayMessage = null;
		String fieldTemplateId = null;
		String fieldId = null;
		String type = null;
		String requiredText = null;
		boolean required = false;
		String verifyRegex = null;
		String isMasterListText = null;
		boolean isMasterList = false;
		String defaultType = null;
		String specificValue = null;
		String lastFormValue = null;
		
		String choiceKey = null;
		String eitherOr = null;
		String eitherOrItem = null;
		String allowAdd = null;
		String choiceCommand = null;
		String timerStart = null;
		// the most recent DateTime field marked as a timer start
		DateTimeAirMobilityField timerStartField = null;
		
		String globalKey = "";		
		
		String hideForLayout = null;		
		long autoFieldid = -1;
		long autoGroupid = -1;
		
		boolean usePageCommands = false;
		
		String apiVersion = getApiVersion(application);
		String formNodeName = getFormNodeName(application);
		String pageNodeName = getPageNodeName(application);
		String includedFormKey = apiVersion.equals("1") ? "includedAppId" : "includedFormId";
		// When expectFormVisibilityAttribute is set, page nextNavCommands and previousNavCommands
		// are ignored and fields with hideForLayout="panorama" are skipped.
		usePageCommands = application.getBoolConfigValue("expectFormVisibilityAttribute");
		
		// Find the root node of the xml data
		document = new Document();
		document.initialize(formXmlContent);
		Node applicationNode = document.getRootNode();
		
		if (applicationNode == null) {
			throw new Exception("No \"" + formNodeName + "\" node.");
		}
		
		String title = applicationNode.getAttribute("title");
		// The listener's beforeInitialize sees the bare form before any attribute or page is
		// applied.
		form = application.getClientFactory().createForm(application, formId, title);
		if (initListener != null) initListener.beforeInitialize(form);

		String remoteSiteUrl = applicationNode.getAttribute("remoteSiteUrl");
		if (!StringUtils.isEmpty(remoteSiteUrl)) form.setRemoteSiteUrl(remoteSiteUrl);
		String returnOnSubmission = applicationNode.getAttribute("returnOnSubmission");
		// A non-numeric returnOnSubmission throws NumberFormatException out of this method.
		if (!StringUtils.isEmpty(returnOnSubmission)) form.setReturnOnSubmission(Integer.parseInt(returnOnSubmission));

		String hiddenString = applicationNode.getAttribute("hidden");
		// Only a trimmed, case-insensitive "true" hides the form; any other value leaves it
		// visible.
		if (hiddenString != null && hiddenString.toLowerCase().trim().equals("true")) form.setHidden(true);
		form.setDisplayContexts(applicationNode.getAttribute("displayContexts"));
		form.setChoiceSetSelectionKeys(applicationNode.getAttribute("choiceSetSelectionKeys"));
		String hideAppBarFormsString = applicationNode.getAttribute("hideAppBarForms");
		if (hideAppBarFormsString != null && hideAppBarFormsString.toLowerCase().trim().equals("true")) form.setHideAppBarForms(true);
		
		String unavailableString = applicationNode.getAttribute("unavailable");
		if (unavailableString != null && unavailableString.toLowerCase().trim().equals("true")) {
			form.setAvailable(false);
			String unavailableMessage = applicationNode.getAttribute("unavailableMessage");
			if (!StringUtils.isEmpty(unavailableMessage)) form.setUnavailableMessage(unavailableMessage);
			// An unavailable form is returned before any page is parsed, so its groups and fields
			// are empty.
			form.setFieldGroups(new AirMobilityFieldGroup[0]);
			form.setFields(new AirMobilityField[0]);
			return form;
		}
		String validateMethod = applicationNode.getAttribute("validateMethod");
		if (!StringUtils.isEmpty(validateMethod)) form.setValidateMethod(validateMethod.trim());

		// The application sees the root attributes first, and then the same table becomes
		// m_attributes, which initialize reads for isContainer, allowSubmit, readOnly and
		// displayColor.
		application.setAdditionalFormAttributes(form, applicationNode.getAllAttributes());
		form.m_attributes = applicationNode.getAllAttributes();
		
		// Conditional children are collected by parent key and resolved only after all fields
		// exist, so a parent may appear after its children in the XML.
		Hashtable conditionalChildTable = new Hashtable();
		Hashtable conditionalChildGroups = new Hashtable();
		// Each entry holds the sequence field, its return page and its page list, resolved once
		// the group array exists.
		Vector m_repeatingSequenceVector = new Vector();
		Vector m_updateSequenceVector = new Vector();
		
		// Get the sections from the xml
		sectionsList = applicationNode.getAllChildNodes("Section");
		
		// Main while loop to get the <Page> form groups and the <Field> fields
 		int sectionIndex = 0;
		Node prevSectionNode = applicationNode;
 	    // The loop runs at least once: without any Section node the root itself acts as the
 	    // section, while with sections only pages inside them are read.
 	    while (sectionIndex < sectionsList.size() || sectionIndex == 0) {
 	    	// Get the next section node,
 	    	sectionNode = sectionIndex < sectionsList.size() ? sectionsList.getNode(sectionIndex) : null;
 	    	// If there is not a section node use the section node that was previously found.
 	    	if (sectionNode == null) sectionNode = prevSectionNode;

	 	    // Get the pages from the section node
	 	    groupsList = sectionNode.getAllImmediateChildNodes(pageNodeName);
	 	    
		   	// While loop to get the fields from each <Page> node.
	 	    int pageIndex = 0;
	 	    while (pageIndex < groupsList.size()) {
	 	    	
		 	    groupNode = groupsList.getNode(pageIndex);
		    	
		 	    String groupType = groupNode.getAttribute("type");
		 	    String sTemplateId = groupNode.getAttribute("templateId");
		 	    String sId = groupNode.getAttribute("id");
		 	    try {
		 	    	// A missing or non-numeric templateId on a page aborts parsing.
		 	    	groupTemplateId = Long.parseLong(sTemplateId);
		 	    } catch (Exception ex) {
		 	    	throw new Exception("Invalid data: Invalid \"templateId\" attribute.");
		 	    }
		 	    try {
		 	    	groupId = Long.parseLong(sId);
		 	    } catch (Exception ex) {
		 	    	// Pages with id "AUTO" receive -1, -2 and so on in document order.
		 	    	if (sId.toUpperCase().equals("AUTO")) {
		 	    		groupId = autoGroupid;
		 	    		autoGroupid -= 1;
		 	    	} else {
		 	    		throw new Exception("Invalid data: Invalid \"id\" attribute.");
		 	    	}
		 	    }
		 	    // The index passed is the count of groups kept so far, which matches the final
		 	    // array position because pages without fields are never added.
		 	    fieldGroup = application.getClientFactory().createFieldGroup(form, groupTemplateId, groupId, groupVector.size());
	    		
		 	   // For indexedChildPage groups, each FieldSets node becomes a vector of its FieldSet
		 	   // fieldKey values.
		 	   if (groupType != null && groupType.equals("indexedChildPage")) {
		 		   Vector allFieldSets = new Vector();
		 		   NodeList fieldSets = groupNode.getAllChildNodes("FieldSets");
		 		   for (int fieldSetIndex = 0; fieldSetIndex < fieldSets.size(); fieldSetIndex++) {
		 			   Vector fieldSetKeys = new Vector();
		 			   NodeList fieldSet = fieldSets.getNode(fieldSetIndex).getAllChildNodes("FieldSet");
		 			   for (int index = 0; index < fieldSet.size(); index++) {
		 				   fieldSetKeys.addElement(fieldSet.getNode(index).getAttribute("fieldKey"));
		 			   }
		 			   allFieldSets.addElement(fieldSetKeys);
		 		   }
		 		   fieldGroup.setAllFieldSets(allFieldSets);
		 	   }
		 	    
	    	    String groupTitle = groupNode.getAttribute("title");
	    	    if (!StringUtils.isEmpty(groupTitle)) fieldGroup.setGroupTitle(groupTitle);
	    	    String atLeastRequiredText = groupNode.getAttribute("atLeastRequired");
	    	    if (!StringUtils.isEmpty(atLeastRequiredText)) {
	    	    	int iAtLeastRequired = 0;
	    	    	try {
	    	    		iAtLeastRequired = Integer.parseInt(atLeastRequiredText);
	    	    	} catch (Exception ex) {throw new Exception("Invalid data: Invalid \"atLeastRequired\" attribute.");}
	    	    	fieldGroup.setAtLeastRequired(iAtLeastRequired);
	    	    }
	    	    
	    	    // Check for conditional child parent fields
		 	    String parentKey = groupNode.getAttribute("parentFieldKey");
		 	    if (!StringUtils.isEmpty(parentKey)) {
		 	    	Vector childVector = (Vector)conditionalChildGroups.get(parentKey);
		 	    	if (childVector == null) {
		 	    		childVector = new Vector();
		 	    		conditionalChildGroups.put(parentKey, childVector);
		 	    	}
		 	    	childVector.addElement(fieldGroup);
		 	    }
		 	    // Conditions are separated by '~' and their parts by ';', so "3_7;Yes~3_8;No"
		 	    // becomes [["3_7","Yes"],["3_8","No"]].
		 	    String showOnField = groupNode.getAttribute("showOnField");
		 	    if (!StringUtils.isEmpty(showOnField)) {
		 	    	Vector keyValuesVector = new Vector();
		 	    	String[] keyValuesArray = StringUtils.split(showOnField, '~');
		 	    	for (int keyValues = 0; keyValues < keyValuesArray.length; keyValues++) {
		 	    		keyValuesVector.addElement(StringUtils.split(keyValuesArray[keyValues], ';'));
		 	    	}
		 	    	fieldGroup.setShowOnFieldList(keyValuesVector);
		 	    }
		 	    String hideOnField = groupNode.getAttribute("hideOnField");
		 	    if (!StringUtils.isEmpty(hideOnField)) {
		 	    	Vector keyValuesVector = new Vector();
		 	    	String[] keyValuesArray = StringUtils.split(hideOnField, '~');
		 	    	for (int keyValues = 0; keyValues < keyValuesArray.length; keyValues++) {
		 	    		keyValuesVector.addElement(StringUtils.split(keyValuesArray[keyValues], ';'));
		 	    	}
		 	    	fieldGroup.setHideOnFieldList(keyValuesVector);
		 	    }
		 	    
		 	    // Navigation command lists are read only when the page visibility attribute is not
		 	    // expected.
		 	    if (usePageCommands == false) { //these attributes derived from page panel visibility
			 	    String nextNavCommandsString = groupNode.getAttribute("nextNavCommands");
			 	    if (!StringUtils.isEmpty(nextNavCommandsString)) {
			 	    	Vector keyValuesVector = new Vector();
			 	    	String[] keyValuesArray = StringUtils.split(nextNavCommandsString, '~');
			 	    	for (int keyValues = 0; keyValues < keyValuesArray.length; keyValues++) {
			 	    		keyValuesVector.addElement(StringUtils.split(keyValuesArray[keyValues], ';'));
			 	    	}
			 	    	fieldGroup.setNextNavCommandList(keyValuesVector);
			 	    }
			 	    String previousNavCommandsString = groupNode.getAttribute("previousNavCommands");
			 	    if (!StringUtils.isEmpty(previousNavCommandsString)) {
			 	    	Vector keyValuesVector = new Vector();
			 	    	String[] keyValuesArray = StringUtils.split(previousNavCommandsString, '~');
			 	    	for (int keyValues = 0; keyValues < keyValuesArray.length; keyValues++) {
			 	    		keyValuesVector.addElement(StringUtils.split(keyValuesArray[keyValues], ';'));
			 	    	}
			 	    	fieldGroup.setPrevNavCommandList(keyValuesVector);
			 	    }
		 	    }
		 	    // The attribute name follows the API version, and a non-numeric value aborts
		 	    // parsing.
		 	    String includedAppIdString = groupNode.getAttribute(includedFormKey);
		 	    if (!StringUtils.isEmpty(includedAppIdString)) {
		 	    	long includedAppId = 0l;
		 	    	try {
		 	    		includedAppId = Long.parseLong(includedAppIdString);
		 	    	} catch (Exception ex) {throw new Exception("Invalid data: Invalid \"" + includedFormKey + "\" attribute.");}
		 	    	fieldGroup.setIncludedFormId(includedAppId);
		 	    }
		 	    
	    	    // Retrieve all the <Field> nodes from a page node.
		 	    fieldList = groupNode.getAllChildNodes("Field");
		 	    
		 	    // While loop to get all the field mode items for each page.
		 	    int fieldListIndex = 0;	
			    while (fieldListIndex < fieldList.size()) {
			    	
		    	    fieldNode = fieldList.getNode(fieldListIndex);
		    	    
		    	    type = fieldNode.getAttribute("type");
		    	    fieldTemplateId = fieldNode.getAttribute("templateId");
		    	    fieldId = fieldNode.getAttribute("id");
		    	    // Every field needs an id, either numeric or "AUTO".
		    	    if (StringUtils.isEmpty(fieldId)) throw new Exception("Invalid data: \"id\" attribute is required.");
		    	    // numeric ids are used only for this field; AUTO ids count down and are not affected by numeric ids
		    	    long nextAutoFieldid;
		    	    // autoFieldid is the id handed to the factory: a numeric id temporarily
		    	    // replaces it while nextAutoFieldid saves the counter, and "AUTO" uses the
		    	    // counter and lowers it by one. Ids AUTO, 50, AUTO become -1, 50, -2.
		    	    try {
		    	    	long parsedFieldId = Long.parseLong(fieldId);
		    	    	nextAutoFieldid = autoFieldid;
		    	    	autoFieldid = parsedFieldId;
		    	    } catch (Exception ex) {
		    	    	if (fieldId.toUpperCase().equals("AUTO")) {
		    	    		// The string id is rewritten too, so master-list keys built below use
		    	    		// the negative id.
		    	    		fieldId = Long.toString(autoFieldid);
		    	    		nextAutoFieldid = autoFieldid - 1;
		    	    	} else {
		    	    		throw new Exception("Invalid data: Invalid \"id\" attribute.");
		    	    	}
		    	    }
		    	    prompt = fieldNode.getAttribute("prompt");
		    	    displayMessage = fieldNode.getAttribute("displayMessage");
		    	    requiredText = fieldNode.getAttribute("required");
		    	    verifyRegex = fieldNode.getAttribute("verifyRegex");
		    	    hideForLayout = fieldNode.getAttribute("hideForLayout");
	    	    
		    		// A skipped panorama field still restores the counter, so a skipped AUTO field
		    		// uses up its id and the next AUTO field gets the following one.
		    		if (usePageCommands && !StringUtils.isEmpty(hideForLayout) && hideForLayout.equals("panorama")) {
		    			autoFieldid = nextAutoFieldid;
		    			fieldListIndex += 1;
		    			continue;
		    		}
		    	    
		    	    // Either "yes" or "true", trimmed and case-insensitive, marks the field
		    	    // required.
		    	    if (requiredText != null && (requiredText.trim().toLowerCase().equals("yes") || requiredText.trim().toLowerCase().equals("true"))) {
		    	    	required = true;
		    	    } else {
		    	    	required = false;
		    	    }

		    	    isMasterListText = fieldNode.getAttribute("isMasterList");
		    	    isMasterList = false;
		    	    if (isMasterListText != null && isMasterListText.trim().equalsIgnoreCase("true")) {
		    	    	isMasterList = true;
		    	    }
		    	    
		    	    // isStoreField is treated the same as isMasterList.
		    	    if (!isMasterList) {
			    	    String isStoreFieldText = fieldNode.getAttribute("isStoreField");
			    	    if (isStoreFieldText != null && isStoreFieldText.trim().equalsIgnoreCase("true")) {
			    	    	isMasterList = true;
			    	    }
		    	    }
		    	    
		    	    if (isMasterList) {
		    	    	form.setHasMasterList(true);
		    	    }
		    	    
		    	    String sFieldGroup = fieldNode.getAttribute("group");
		    	    // A missing or unparsable group number becomes 0, which keeps the field out of
		    	    // numberedFieldGroups.
		    	    int fieldGroupingNumber = (int) LongUtils.tryParseLong(sFieldGroup, 0);
		    	    
		    	    // Every field starts as specificValue with an empty value; a Default node can
		    	    // change the type and supply a specific value, a last-form value, or keyed
		    	    // master-list values.
		    	    defaultType = "specificValue";
		    	    Node defaultNode = fieldNode.getFirstChildNode("Default");
		    	    specificValue = "";
		    	    lastFormValue = null;
		    	    globalKey = "";
		    	    if (defaultNode != null) {
		    	    	defaultType = defaultNode.getAttribute("type");
		    	    	if (StringUtils.isEmpty(defaultType)) defaultType = "specificValue";
		    	    	if (defaultType.equals("specificValue") || defaultType.equals("numberSequence")) {
		    	    		Node valueNode = defaultNode.getFirstChildNode("Value");
		    	    		if (valueNode == null || StringUtils.isEmpty(valueNode.getCData()))  {
		    	    			specificValue = "";
		    	    		} else {
		    	    			specificValue = valueNode.getCData();
		    	    		}
		    	    		lastFormValue = null;
		    	    	} else if (defaultType.equals("lastKnownForm")) {
		    	    		Node valueNode = defaultNode.getFirstChildNode("LastFormValue");
		    	    		if (valueNode == null || StringUtils.isEmpty(valueNode.getCData())) {
		    	    			lastFormValue = null;
		    	    		} else {
		    	    			lastFormValue = valueNode.getCData();
		    	    		}
		    	    	} else if (defaultType.equals("lastKnownMasterListValue") || defaultType.equals("masterListSpecificValue") || defaultType.equals("selectByGlobalKey")) {
			    	    	Node valueNode = null;
		    	    		if (defaultType.equals("selectByGlobalKey")) {
			    	    		globalKey = defaultNode.getAttribute("globalKey");
		    	    		}
			    	    	NodeList lastMasterListNodeList = defaultNode.getAllImmediateChildNodes("Value");
		    	    		
		    	    		if (lastMasterListNodeList != null) {
		    	    			String lastMasterListKey = "";
		    	    			String identifierMasterListKey = "";
		    	    			for (int listIndex = 0; listIndex < lastMasterListNodeList.size(); listIndex++) {
		    	    				valueNode = lastMasterListNodeList.getNode(listIndex);
		    	    				identifierMasterListKey = valueNode.getAttribute("key");
		    	    				if (!StringUtils.isEmpty(identifierMasterListKey)) {
		    	    					lastMasterListKey = Long.toString(formId) + "_" + fieldTemplateId + "_" + fieldId + "_" + identifierMasterListKey;
		    	    					String cData = valueNode.getCData();
		    	    					if (cData == null) cData = valueNode.getInnerXML();
		    	    					if (cData != null) form.setLastMasterListFieldValue(lastMasterListKey, cData);
		    	    				}
		    	    			}
		    	    		}
		    	    		lastFormValue = null;
		    	    		specificValue = "";
		    	    	}
		    	    } else {
		    	    	specificValue = "";
		    	    	lastFormValue = null;
		    	    }

		    	    // Field-level scale texts serve as defaults for any list item that lacks its
		    	    // own.
		    	    String scaleLowText = fieldNode.getAttribute("scaleLowText");
		    	    String scaleMediumText = fieldNode.getAttribute("scaleMediumText");
		    	    String scaleHighText = fieldNode.getAttribute("scaleHighText");

		    	    // Items under ListItems form a fallback collection, added as "default" to List
		    	    // and IndexedMultiList fields whose data set received no collection.
		    	    ListItemCollection globalItemCollection = application.getClientFactory().createListItemCollection();
		    	    Node itemsNode = fieldNode.getFirstChildNode("ListItems");
		    	    if (itemsNode != null) {
			    	    NodeList items = itemsNode.getAllChildNodes("ListItem");
			    	    for (int i = 0; i < items.size(); i++) {
			    	    	globalItemCollection.addListItem(configureListItem(application, items.getNode(i), scaleLowText, scaleMediumText, scaleHighText));
			    	    }
		    	    }
		    	    
		    	    // 0 is passed when maxLength is absent, and a non-numeric value aborts
		    	    // parsing.
		    	    String maxLengthString = fieldNode.getAttribute("maxLength");
		    	    int maxLengthInt = 0;
		    	    if (!StringUtils.isEmpty(maxLengthString)) {
			    	    try {
			    	    	maxLengthInt = Integer.parseInt(maxLengthString);
			    	    } catch (Exception ex) {throw new Exception("Invalid data: Invalid \"maxLength\" attribute.");}
		    	    }
		    	    long templateIdLong = 0;
	    	    	if (StringUtils.isEmpty(fieldTemplateId)) throw new Exception("Invalid data: \"templateId\" attribute is required.");
		    	    try {
			    	    templateIdLong = Long.parseLong(fieldTemplateId);
		    	    } catch (Exception ex) {throw new Exception("Invalid data: Invalid \"templateId\" attribute.");}
		    	    if (StringUtils.isEmpty(type)) throw new Exception("Invalid data: \"type\" attribute is required.");
		    	    // "Multi-List" is handled as IndexedMultiList.
		    	    if (type.equals("Multi-List")) type = "IndexedMultiList"; 
		     	    
		    	    // field stays null for EzToken and Contact-List, so those nodes add nothing;
		    	    // unrecognised types go to createOtherField with all their attributes.
		    	    field = null;
		    	    if (type.equals("Text")) {
		    	    	field = application.getClientFactory().createTextField(templateIdLong, autoFieldid, prompt, required, specificValue, maxLengthInt);
		    	    } else if (type.equals("Measurement")) {
		    	    	field = application.getClientFactory().createMeasurementField(templateIdLong, autoFieldid, prompt, required, specificValue);
		    	    } else if (type.equals("Large text")) {
		    	    	field = application.getClientFactory().createLargeTextField(templateIdLong, autoFieldid, prompt, required, specificValue);
		    	    } else if (type.equals("Scale")) {
		    	    	field = application.getClientFactory().createScaleField(templateIdLong, autoFieldid, prompt, required, specificValue);
		    	    	NodeList labelNodes = fieldNode.getAllChildNodes("Labels");
		    	    	// Only the first Labels node is read, and each Label's text fills the
		    	    	// array in order.
		    	    	if (labelNodes.size() > 0) {
		    	    		NodeList labels = labelNodes.firstElement().getAllChildNodes("Label");
		    	    		String[] labelArray = new String[labels.size()]; 
		    	    		for (int index = 0; index < labels.size(); index++) {
		    	    			labelArray[index] = labels.getNode(index).getAttribute("text");
		    	    		}
		    	    		((ScaleAirMobilityField)field).labels = labelArray;
		    	    	}
		    	    } else if (type.equals("Note")) {
		    	    	field = application.getClientFactory().createNoteField(templateIdLong, autoFieldid, prompt, required, specificValue);
		    	    } else if (type.equals("GridView")) {
		    	    	field = application.getClientFactory().createGridViewField(templateIdLong, autoFieldid, prompt, specificValue);
		    	    } else if (type.equals("VerticalDisplay")) {
		    	    	field = application.getClientFactory().createVerticalDisplayField(templateIdLong, autoFieldid, prompt, specificValue);
		    	    } else if (type.equals("Check-In")) {
		    	    	field = application.getClientFactory().createCheckInField(templateIdLong, autoFieldid, prompt, required);
		    	    } else if (type.equals("Display")) {
		    	    	field = application.getClientFactory().createDisplayField(templateIdLong, autoFieldid, prompt, specificValue);
		    	    	// KeyedValue nodes give the display field a key-to-CDATA table.
		    	    	NodeList keyedValueNodes = fieldNode.getAllChildNodes("KeyedValue");
		    	    	if (keyedValueNodes.size() > 0) {
		    	    		Hashtable keyedValuesHashtable = new Hashtable();
		    	    		for (int index = 0; index < keyedValueNodes.size(); index++) {
		    	    			Node keyedValueNode = keyedValueNodes.getNode(index);
		    	    			keyedValuesHashtable.put(keyedValueNode.getAttribute("key"), keyedValueNode.getCData());
		    	    		}
		    	    		((DisplayAirMobilityField)field).setValueTable(keyedValuesHashtable);
		    	    	}
		    	    } else if (type.equals("Numeric")) {
		    	    	String allowNegativesText = fieldNode.getAttribute("allowNegatives");
		    	    	boolean allowNegatives = allowNegativesText != null && allowNegativesText.trim().toLowerCase().equals("true");
		    	    	field = application.getClientFactory().createNumericField(templateIdLong, autoFieldid, prompt, required, specificValue, maxLengthInt, 0, allowNegatives);
		    	    } else if (type.equals("List") || type.equals("Menu")) {
		    	    	field = application.getClientFactory().createListField(templateIdLong, autoFieldid, prompt, required, specificValue);
		    	    	ListAirMobilityField listField = (ListAirMobilityField) field;
		    	    	listField.setDataSet(application.getClientFactory().createListFieldDataSet());
		    	    	
		    	        // Each ChoiceSet becomes a collection under its key; without any
		    	        // ChoiceSet, the field node's own Choice children form "default", and
		    	        // empty choice sets add no collection.
		    	        NodeList choicesNodes = fieldNode.getAllChildNodes("ChoiceSet");
		    	        choiceKey = null;
		        	    choiceCommand = null;
		    	    	for (int choiceSetIndex = 0; choiceSetIndex < choicesNodes.size(); choiceSetIndex++) {
		        	    	choiceKey = choicesNodes.getNode(choiceSetIndex).getAttribute("key");
		        	    	choiceCommand = choicesNodes.getNode(choiceSetIndex).getAttribute("command");
							addListChoiceNodes(application, listField, fieldNode, choicesNodes.getNode(choiceSetIndex), choiceKey, choiceCommand);
		    	    	}
		    	    	
	            	    if (choicesNodes == null || choicesNodes.size() == 0 ){
	            	    	addListChoiceNodes(application, listField, fieldNode, fieldNode, "default", null);
	            	    }
	            	    
	            	    if (listField.getDataSet().hasNoCollections()) {
	            	    	listField.getDataSet().addCollection("default", globalItemCollection, null, null);
	            	    }
		    	    } else if (type.equals("EzToken")) {
		    	    	//EzToken fields are not created
		    	    } else if (type.equals("Yes/No")) {
		    	    	field = application.getClientFactory().createCheckboxField(templateIdLong, autoFieldid, prompt, required, true, specificValue);
		    	    } else if (type.equals("Checkbox")) {
		    	    	field = application.getClientFactory().createCheckboxField(templateIdLong, autoFieldid, prompt, required, false, specificValue);
		    	    } else if (type.equals("Date")) {
		    	    	field = application.getClientFactory().createDateTimeField(templateIdLong, autoFieldid, prompt, required, false);
		    	    } else if (type.equals("DateTime")) {
		    	    	field = application.getClientFactory().createDateTimeField(templateIdLong, autoFieldid, prompt, required, true);
		    	    	// A "start" field is remembered, and a later "end" field links to the most
		    	    	// recent start field, or to null when none came before it.
		    	    	timerStart = fieldNode.getAttribute("timer");
		    	    	if (!StringUtils.isEmpty(timerStart) && field != null && field instanceof DateTimeAirMobilityField) {
		    	    		DateTimeAirMobilityField dateTimeAirMobilityField = (DateTimeAirMobilityField)field;
		    	    		if (timerStart.equals("start")) {
		    	    			timerStartField = dateTimeAirMobilityField;
		    	    		} else if (timerStart.equals("end")) {
		    	    			dateTimeAirMobilityField.setStartTimeField(timerStartField);
		    	    		}
		    	    	}
		    	    } else if (type.equals("Phone")) {
		    	    	field = application.getClientFactory().createPhoneNumberField(templateIdLong, autoFieldid, prompt, required);
		    	    } else if (type.equals("Email")) {
		    	    	field = application.getClientFactory().createEmailField(templateIdLong, autoFieldid, prompt, required);
		    	    } else if (type.equals("QueryIndexedList")) {
		    	    	field = application.getClientFactory().createQueryIndexedListField(templateIdLong, autoFieldid, prompt);
		    	    	((QueryIndexedListAirMobilityField)field).setDataSet(application.getClientFactory().createListFieldDataSet());
		    	    } else if (type.equals("IndexedList")) {
		    	    	field = application.getClientFactory().createIndexedListField(templateIdLong, autoFieldid, prompt, required, specificValue);
		    	    	IndexedListAirMobilityField indexedListField = (IndexedListAirMobilityField)field;
		    	    	indexedListField.setDataSet(application.getClientFactory().createListFieldDataSet());
		    	    	
		    	    	// A selectOnValue field first gets an empty collection under
		    	    	// "null_list_key_empty_list".
		    	    	if (!StringUtils.isEmpty(fieldNode.getAttribute("selectOnValue"))) {
	            	    	ListItemCollection listItemCollection = application.getClientFactory().createListItemCollection();
		    	    		indexedListField.getDataSet().addCollection("null_list_key_empty_list", listItemCollection, null, null);
		    	    	}
		    	    	
		        	    NodeList indexedListChoicesNodes = fieldNode.getAllChildNodes("ChoiceSet");
		        	    choiceKey = null;
		        	    choiceCommand = null;
		        	    boolean isActionList = false;
		    	    	for (int choiceSetIndex = 0; choiceSetIndex < indexedListChoicesNodes.size(); choiceSetIndex++) {
		        	    	choiceKey = indexedListChoicesNodes.getNode(choiceSetIndex).getAttribute("key");
		    	    	    // A ChoiceSet without a key is named "default" when it is the only one
		    	    	    // and "default" plus its index otherwise, such as "default2" for the
		    	    	    // third.
		    	    	    if (choiceKey == null) {
		    	    	    	if (indexedListChoicesNodes.size() == 1) {
			    	    	    	choiceKey = "default";
		    	    	    	} else {
			    	    	    	choiceKey = "default" + Integer.toString(choiceSetIndex);
		    	    	    	}
		    	    	    }
		        	    	choiceCommand = indexedListChoicesNodes.getNode(choiceSetIndex).getAttribute("command");
		        	    	// As addIndexedListChoiceNodes returns false, isActionList stays false
		        	    	// here and each choice set is added; the action flag itself is set
		        	    	// inside that method through setIsActionList.
		        	    	if (isActionList || addIndexedListChoiceNodes(application, indexedListField, fieldNode, indexedListChoicesNodes.getNode(choiceSetIndex), choiceKey, choiceCommand)) {
		        	    		isActionList = true;
		        	    	}
		    	    	}
		    	    	
	            	    if (indexedListChoicesNodes == null || indexedListChoicesNodes.size() == 0 ){
	            	    	isActionList = isActionList || addIndexedListChoiceNodes(application, indexedListField, fieldNode, fieldNode, "default", null);
	            	    }
	            	    
	            	    indexedListField.setHasAdditionalInfo(isActionList);

	            	    // These keys are stored exactly as given, without the form and field
	            	    // prefix used for Default values.
	            	    Node lastKnownMasterListValuesNode = fieldNode.getFirstChildNode("LastKnownMasterListValues");
	            	    if (lastKnownMasterListValuesNode != null) {
		            	    NodeList lastKnownMasterListValueNodes = lastKnownMasterListValuesNode.getAllChildNodes("LastKnownMasterListValue");
		            	    if (lastKnownMasterListValueNodes != null) {
			            	    for (int nodeIndex = 0; nodeIndex < lastKnownMasterListValueNodes.size(); nodeIndex++) {
			            	    	Node lastKnownMasterListValueNode = lastKnownMasterListValueNodes.getNode(nodeIndex);
			            	    	String masterListValueKey = lastKnownMasterListValueNode.getAttribute("key");
			            	    	String masterListValue = lastKnownMasterListValueNode.getCData();
			            	    	if (!StringUtils.isEmpty(masterListValueKey) && !StringUtils.isEmpty(masterListValue)) {
			            	    		form.setLastMasterListFieldValue(masterListValueKey, masterListValue);
			            	    	}
			            	    }
		            	    }
	            	    }
		    	    } else if (type.equals("IndexedMultiList")) {
		    	    	field = application.getClientFactory().createIndexedMultiListField(templateIdLong, autoFieldid, prompt, required, specificValue);
		    	    	IndexedMultiListAirMobilityField indexedListField = (IndexedMultiListAirMobilityField)field;
		    	    	indexedListField.setDataSet(application.getClientFactory().createListFieldDataSet());

		    	    	indexedListField.m_bIconList = StringUtils.getBooleanValue(fieldNode.getAttribute("iconList"));

		        	    NodeList indexedListMultiListChoicesNodes = fieldNode.getAllChildNodes("ChoiceSet");
		        	    choiceKey = null;
		        	    choiceCommand = null;
		        	    boolean isActionList = false;
		    	    	for (int choiceSetIndex = 0; choiceSetIndex < indexedListMultiListChoicesNodes.size(); choiceSetIndex++) {
		        	    	choiceKey = indexedListMultiListChoicesNodes.getNode(choiceSetIndex).getAttribute("key");
		        	    	choiceCommand = indexedListMultiListChoicesNodes.getNode(choiceSetIndex).getAttribute("command");
                            if (isActionList || addIndexedListChoiceNodes(application, indexedListField, fieldNode, indexedListMultiListChoicesNodes.getNode(choiceSetIndex), choiceKey, choiceCommand)) {
    		    	    		isActionList = true;
    		    	    	}
		    	    	}
		    	    	
	            	    // Without ChoiceSet nodes the field node's own Choice children are tried,
	            	    // and if no collection results, the ListItems fallback is used.
	            	    if ((indexedListMultiListChoicesNodes == null || indexedListMultiListChoicesNodes.size() == 0 ) && !isActionList) {
	            	    	isActionList = isActionList || addIndexedListChoiceNodes(application, indexedListField, fieldNode, fieldNode, "default", null);
	            	    }
	            	    
	            	    if (indexedListField.getDataSet().hasNoCollections()) {
	            	    	indexedListField.getDataSet().addCollection("default", globalItemCollection, null, null);
	            	    }

	            	    eitherOr = fieldNode.getAttribute("eitherOr");
	            	    indexedListField.setEitherOr((eitherOr != null && eitherOr.trim().equalsIgnoreCase("true")));
	            	    eitherOrItem = fieldNode.getAttribute("eitherOrItemNumber");
	            	    // A non-numeric eitherOrItemNumber throws NumberFormatException out of
	            	    // this method.
	            	    if (!StringUtils.isEmpty(eitherOrItem)) indexedListField.setEitherOrItem(Integer.parseInt(eitherOrItem));
	            	    allowAdd = fieldNode.getAttribute("allowAdd");
	            	    indexedListField.setAllowAdd((allowAdd != null && allowAdd.trim().equalsIgnoreCase("true")));
		    	    } else if (type.equals("BarCode")) {
		    	    	String multiString = fieldNode.getAttribute("multiCode");
		    	    	boolean multi = (multiString != null && multiString.trim().equalsIgnoreCase("true"));
		    	    	field = application.getClientFactory().createBarCodeAirMobilityField(templateIdLong, autoFieldid, prompt, required, multi);
		    	    } else if (type.equals("NFC")) {
		    	    	field = application.getClientFactory().createNfcAirMobilityField(templateIdLong, autoFieldid, prompt, required);
				    } else if (type.equals("Photo")) {
		    	    	field = application.getClientFactory().createPhotoAirMobilityField(templateIdLong, autoFieldid, prompt, required);
				    } else if (type.equals("Signature")) {
		    	    	field = application.getClientFactory().createSignatureAirMobilityField(templateIdLong, autoFieldid, prompt, required);
		    	    } else if (type.equals("TimeSheet")) {
		    	    	// Each category becomes a two-element array of its id and display text,
		    	    	// and timeValues is split on '|', with none when absent.
		    	    	Vector timeSheetCategories = new Vector();
		    	    	Node categoryListNode = fieldNode.getFirstChildNode("CategoryList");
		    	    	if (categoryListNode != null) {
		    	    		NodeList categories = categoryListNode.getAllChildNodes("Category");
		    	    		for (int index = 0; index < categories.size(); index++) {
		    	    			Node categoryNode = categories.getNode(index);
		    	    			timeSheetCategories.addElement(new String[] {categoryNode.getAttribute("id"), categoryNode.getAttribute("display")});
		    	    		}
		    	    	}
		    	    	
		    	    	String timeStrings = fieldNode.getAttribute("timeValues");
		    	    	String[] times = !StringUtils.isEmpty(timeStrings) ? StringUtils.split(timeStrings, '|') : new String[0];
		    	    	field = application.getClientFactory().createTimeSheetAirMobilityField(templateIdLong, autoFieldid, prompt, required, timeSheetCategories, times);
		    	    } else if (type.equals("Url")) {
		    	    	// Url and Image both produce a URL field.
		    	    	field = application.getClientFactory().createUrlField(templateIdLong, autoFieldid, prompt);
		    	    } else if (type.equals("Image")) {
		    	    	field = application.getClientFactory().createUrlField(templateIdLong, autoFieldid, prompt);
		    	    } else if (type.equals("FileBrowser")) {
		    	    	field = application.getClientFactory().createFileBrowserAirMobilityField(templateIdLong, autoFieldid, prompt);
		    	    } else if (type.equals("Contact-List")) {
		    	    	//Contact-List fields are not created
		    	    } else {
		    	    	field = application.getClientFactory().createOtherField(type, templateIdLong, autoFieldid, prompt, required, fieldNode.getAllAttributes());
		    	    }

		    	    // If the field was assigned values, then add it to the list of fields for this page.
		    	    if (field != null) {
		    	    	// Settings common to every created field are applied before it is linked
		    	    	// to its form and group.
		    	    	field.setMaxLength(maxLengthInt);
		    	    	field.parseFieldData(fieldNode);
		    	    	field.setMasterList(isMasterList);
		    	    	field.setStacked(true);
			    	    field.setDefaultGlobalKey(globalKey);
			    	    field.setVerifyRegex(verifyRegex);

			    	    if (field instanceof ListField) {
		            	    NodeList listFilters = fieldNode.getAllChildNodes("ListFilter");
		            	    for (int listIndex = 0; listIndex < listFilters.size(); listIndex++) {
		            	    	Node listItemNode = listFilters.getNode(listIndex);
		            	    	ListFieldDataSet dataSet = ((ListField)field).getDataSet();
		            	    	if (dataSet != null) {
		            	    		Hashtable listTable = listItemNode.getAllAttributes();
		            	    		String type2 = (String)listTable.get("type");
		            	    		// The filter type chooses between a startsWith filter and a
		            	    		// matchingValue filter; any other type adds null.
		            	    		dataSet.addListFilter(type2.equals("startsWith")
		            	    				? application.getClientFactory().createStartsWithListFilter(listTable)
		            	    				: type2.equals("matchingValue")
		            	    				? application.getClientFactory().createMatchingValueListFilter(listTable) : null);
		            	    	}
		            	    }

		    	        }

			    	    // Field show, hide and required conditions use the same '~' and ';' format
			    	    // as page conditions.
			    	    String showOnFieldString = fieldNode.getAttribute("showOnField");
			    	    if (!StringUtils.isEmpty(showOnFieldString)) {
			    	    	Vector keyValuesVector = new Vector();
			    	    	String[] keyValuesArray = StringUtils.split(showOnFieldString, '~');
			    	    	for (int keyValues = 0; keyValues < keyValuesArray.length; keyValues++) {
			    	    		keyValuesVector.addElement(StringUtils.split(keyValuesArray[keyValues], ';'));
			    	    	}
			    	    	field.setShowOnFieldList(keyValuesVector);
			    	    }
		    	    	String hideOnFieldString = fieldNode.getAttribute("hideOnField");
		    	    	if (!StringUtils.isEmpty(hideOnFieldString)) {
		    	    		Vector keyValuesVector = new Vector();
		    	    		String[] keyValuesArray = StringUtils.split(hideOnFieldString, '~');
		    	    		for (int keyValues = 0; keyValues < keyValuesArray.length; keyValues++) {
		    	    			keyValuesVector.addElement(StringUtils.split(keyValuesArray[keyValues], ';'));
		    	    		}
		    	    		field.setHideOnFieldList(keyValuesVector);
		    	    	}
		    	    	String requiredOnFieldString = fieldNode.getAttribute("requiredOnField");
		    	    	if (!StringUtils.isEmpty(requiredOnFieldString)) {
		    	    		Vector keyValuesVector = new Vector();
		    	    		String[] keyValuesArray = StringUtils.split(requiredOnFieldString, '~');
		    	    		for (int keyValues = 0; keyValues < keyValuesArray.length; keyValues++) {
		    	    			keyValuesVector.addElement(StringUtils.split(keyValuesArray[keyValues], ';'));
		    	    		}
		    	    		field.setRequiredOnFieldList(keyValuesVector);
		    	    	}
		    	    	String validationIndexFieldIdString = fieldNode.getAttribute("validationIndexFieldId");
		    	    	String validationIndexAppIdString = fieldNode.getAttribute("validationIndexAppId");
		    	    	// The validation app id is read only when a validation field id is
		    	    	// present.
		    	    	if (!StringUtils.isEmpty(validationIndexFieldIdString)) {
			    	    	try {
				    	    	field.setValidationIndexFieldId(Long.parseLong(validationIndexFieldIdString));
				    	    	if (!StringUtils.isEmpty(validationIndexAppIdString)) {
					    	    	try {
						    	    	field.setValidationIndexAppId(Long.parseLong(validationIndexAppIdString));
					    	    	} catch (Exception ex) {throw new Exception("Invalid data: Invalid \"validationIndexAppId\" attribute.");}
				    	    	}
			    	    	} catch (Exception ex) {throw new Exception("Invalid data: Invalid \"validationIndexFieldId\" attribute.");}
		    	    	}
		    	    	String parentFieldId = fieldNode.getAttribute("parentFieldId");
		    	    	if (!StringUtils.isEmpty(parentFieldId)) {
		    	    		try {
		    	    			Long.parseLong(parentFieldId);
		    	    		} catch (Exception ex){ throw new Exception("Invalid data: Invalid \"parentFieldId\" attribute.");}
		    	    		// The parent is looked up with the child's own template id, so
		    	    		// parentFieldId "7" on template 3 links to the field keyed "3_7".
		    	    		String parentFieldKey = Long.toString(field.getTemplateId()) + "_" + parentFieldId;
		    	    		Vector existingChildFields = (Vector)conditionalChildTable.get(parentFieldKey);
		    	    		if (existingChildFields == null) {
		    	    			existingChildFields = new Vector();
		    	    			conditionalChildTable.put(parentFieldKey, existingChildFields);
		    	    		}
		    	    		existingChildFields.addElement(field);
		    	    	}

	    	    		// m_fields keeps document order across sections and pages, which getField
	    	    		// indices and the review numbering rely on.
	    	    		fieldVector.addElement(field);
	    	    		
	                    field.setForm(form);
	            	    field.setGroup(fieldGroup);
	            	    // Add the field to the fieldgroup that we keep track of
	            	    fieldGroup.addField(field);
	            	    field.setDefaultType(defaultType);
	            	    field.setDefaultValue(specificValue);
	            	    // A lastKnownForm default is stored through the subclass under
	            	    // "formId_templateId_fieldId".
	            	    if (!StringUtils.isEmpty(lastFormValue)) form.setLastFieldValue(field, lastFormValue);
	            	    field.m_sDisplayMessage = displayMessage;
	            	    field.fieldGroupingNumber = fieldGroupingNumber;
	            	    
	            	    // returnGroup is preferred over returnPage and groupList over pageList;
	            	    // both are resolved after all groups exist.
	            	    Node repeatingSequenceNode = fieldNode.getFirstChildNode("RepeatingSequence");
	            	    if (repeatingSequenceNode != null) {
		            	    String returnPage = repeatingSequenceNode.getAttribute("returnGroup");
		            	    if (returnPage == null) returnPage = repeatingSequenceNode.getAttribute("returnPage");
		            	    String pageList = repeatingSequenceNode.getAttribute("groupList");
		            	    if (pageList == null) pageList = repeatingSequenceNode.getAttribute("pageList");
		            	    m_repeatingSequenceVector.addElement(new Object[] {field, returnPage, pageList});
	            	    }
	            	    
	            	    Node updateSequenceNode = fieldNode.getFirstChildNode("UpdateSequence");
	            	    if (updateSequenceNode != null) {
		            	    String returnPage = updateSequenceNode.getAttribute("returnGroup");
		            	    if (returnPage == null) returnPage = updateSequenceNode.getAttribute("returnPage");
		            	    String pageList = updateSequenceNode.getAttribute("groupList");
		            	    if (pageList == null) pageList = updateSequenceNode.getAttribute("pageList");
		            	    m_updateSequenceVector.addElement(new Object[] {field, returnPage, pageList});
	            	    }
	            	    
	            	    // FieldAttribute children are added to the node's attributes and replace
	            	    // any attribute with the same key.
	            	    Hashtable attributes = fieldNode.getAllAttributes();
	            	    NodeList nodes = fieldNode.getAllChildNodes("FieldAttribute");
	            	    for (int index = 0; index < nodes.size(); index++) {
	            	    	Node node = nodes.getNode(index);
	            	    	attributes.put(node.getAttribute("key"), node.getCData());
	            	    }
	            	    field.setAttributes(attributes);
		    	    }
		    	    // Restores the counter saved above, so numeric ids never move the AUTO
		    	    // sequence.
		    	    autoFieldid = nextAutoFieldid;
					fieldListIndex += 1;
			    }
			    
			    // Pages without any created field are dropped and never become groups.
			    if (fieldGroup.size() != 0) {
		    	    groupVector.addElement(fieldGroup);
			    }
	    	    pageIndex += 1;
	 	    }
	 	    sectionIndex += 1;
	 	    prevSectionNode = sectionNode;
 	    }

 	    int fieldsSize = fieldVector.size();
		AirMobilityField[] fields = new AirMobilityField[fieldsSize];
		fieldVector.copyInto(fields);
		AirMobilityFieldGroup[] fieldGroups = new AirMobilityFieldGroup[groupVector.size()];
		groupVector.copyInto(fieldGroups);

		//set up numbered groupings
		for (int index = 0; index < fieldsSize; index++) {
			AirMobilityField f = fields[index];
			if (f.fieldGroupingNumber != 0) {
    	    	Integer groupBy = new Integer(f.fieldGroupingNumber);
    	    	ArrayList<AirMobilityField> fieldGroupingList = form.numberedFieldGroups.get(groupBy);
    	    	if (fieldGroupingList == null) {
    	    		fieldGroupingList = new ArrayList<AirMobilityField>();
    	    		form.numberedFieldGroups.put(groupBy, fieldGroupingList);
    	    	}
        		fieldGroupingList.add(f);
			}
		}
		 
		//set the parent/child relationships of conditional fields and groups
 	    for(int index = 0; index < fieldsSize; index++) {
 	    	String fieldKey = Long.toString(fields[index].getTemplateId()) + "_" + Long.toString(fields[index].getId());
 	    	Vector childFieldList = (Vector)conditionalChildTable.get(fieldKey);
 	    	if (childFieldList != null) {
 	    		for (int childIndex = 0; childIndex < childFieldList.size(); childIndex++) {
 	    			AirMobilityField fField = (AirMobilityField)childFieldList.elementAt(childIndex);
 	    			fields[index].addChildField(fField);
 	    			fField.setParentField(fields[index]);
 	    		}
 	    	}
 	    	Vector childGroupList = (Vector)conditionalChildGroups.get(fieldKey);
 	    	if (childGroupList != null) {
 	    		for (int childIndex = 0; childIndex < childGroupList.size(); childIndex++) {
 	    			AirMobilityFieldGroup fGroup = (AirMobilityFieldGroup)childGroupList.elementAt(childIndex);
 	    			fields[index].addChildGroup(fGroup);
 	    			fGroup.setParentField(fields[index]);
 	    		}
 	    	}
 	    }
 	   RefreshDataStore refreshStore = new RefreshDataStore(CustomApplication.getAppContext());

 	   Object[] sideVector;
 	   // The return group defaults to the sequence field's own group; "5_1|5_2" makes group (5,1)
 	   // index 0 and group (5,2) index 1. Unmatched ids leave null entries in the group array.
 	   for (int index = 0; index < m_repeatingSequenceVector.size(); index++) {
 		 sideVector = (Object[])m_repeatingSequenceVector.elementAt(index);
 		 AirMobilityField sequenceField = (AirMobilityField)sideVector[0];
 		 String returnPage = (String)sideVector[1];
 		 String pageList = (String)sideVector[2];
 			
 		 RepeatingSequence repeatingSequence = new RepeatingSequence(form, sequenceField);

 		 String[] stringArray = returnPage == null ? new String[0] : StringUtils.split(returnPage, '_');
 		 long page_templateId = sequenceField.getGroup().getTemplateId();
 		 long page_id = sequenceField.getGroup().getId();
 		 if (stringArray.length != 0){
 			 page_templateId = Long.parseLong(stringArray[0]);
 			 page_id = Long.parseLong(stringArray[1]);
 		 }
 		 
 		 repeatingSequence.setReturnDisplayGroup(AirMobilityForm.getGroupByIds(fieldGroups, page_templateId, page_id));

 		 stringArray = pageList == null ? new String[0] : StringUtils.split(pageList, '|');
 		 AirMobilityFieldGroup[] pageArray = new AirMobilityFieldGroup[stringArray.length];
 		 for (int subIndex = 0; subIndex < stringArray.length; subIndex++) {
 			 String[] idStrings = StringUtils.split(stringArray[subIndex], '_');
 			 page_templateId = Long.parseLong(idStrings[0]);
 			 page_id = Long.parseLong(idStrings[1]);
 			 pageArray[subIndex] = AirMobilityForm.getGroupByIds(fieldGroups, page_templateId, page_id);
 			 if (pageArray[subIndex] != null) {
	 			 pageArray[subIndex].setRepeatingSequence(repeatingSequence);
	 			 pageArray[subIndex].setRepeatingSequenceIndex(subIndex);
 			 }
 		 }
 			
 		 sequenceField.setRepeatingSequence(repeatingSequence);
		 repeatingSequence.setGroups(pageArray);
 	   }
    	   
 	   // Update sequences are resolved the same way; in addition, when the sequence field has a
 	   // global value id key, each listed field with a refresh data key missing from the store
 	   // gets an empty entry timestamped now and tied to the field's default global key.
 	   for (int index = 0; index < m_updateSequenceVector.size(); index++) {
	 		 sideVector = (Object[])m_updateSequenceVector.elementAt(index);
	 		 AirMobilityField sequenceField = (AirMobilityField)sideVector[0];
	 		 String returnPage = (String)sideVector[1];
	 		 String pageList = (String)sideVector[2];
			 
	 		 RepeatingSequence repeatingSequence = new RepeatingSequence(form, sequenceField);
			 
	 		 String[] stringArray = returnPage == null ? new String[0] : StringUtils.split(returnPage, '_');
	 		 long page_templateId = sequenceField.getGroup().getTemplateId();
	 		 long page_id = sequenceField.getGroup().getId();
	 		 if (stringArray.length != 0){
	 			 page_templateId = Long.parseLong(stringArray[0]);
	 			 page_id = Long.parseLong(stringArray[1]);
	 		 }
			 
	 		 repeatingSequence.setReturnDisplayGroup(AirMobilityForm.getGroupByIds(fieldGroups, page_templateId, page_id));
			 
	 		 stringArray = pageList == null ? new String[0] : StringUtils.split(pageList, '|');
	 		 AirMobilityFieldGroup[] pageArray = new AirMobilityFieldGroup[stringArray.length];
	 		 for (int subIndex = 0; subIndex < stringArray.length; subIndex++) {
	 			 String[] idStrings = StringUtils.split(stringArray[subIndex], '_');
	 			 page_templateId = Long.parseLong(idStrings[0]);
	 			 page_id = Long.parseLong(idStrings[1]);
	 			 pageArray[subIndex] = AirMobilityForm.getGroupByIds(fieldGroups, page_templateId, page_id);
	 			 if (pageArray[subIndex] == null) continue;
	 			 pageArray[subIndex].setUpdateSequence(repeatingSequence);
	 			 pageArray[subIndex].setUpdateSequenceIndex(subIndex);
	 			 
	 			 if (!StringUtils.isEmpty(sequenceField.GetGlobalValueIdKey())) {
	 				 for (int fg = 0; fg < pageArray[subIndex].size(); fg++) {
	 					 AirMobilityField fld = pageArray[subIndex].getField(fg);
	 					 if (fld == null)
	 						 continue;
	 					 String key = fld.getRefreshDataKey();
	 					 if (StringUtils.isEmpty(key))
	 						 continue;
	 					 if (refreshStore.get(key) == null) {
	 						 RefreshDataIndex idx = new RefreshDataIndex();
	 						 idx.key = key;
	 						 idx.timestamp = new Date();
	 						 idx.value = "";
	 						 idx.relatedGlobalKey = sequenceField.getDefaultGlobalKey();
	 						 refreshStore.set(idx);
	 					 }
	 				 }
	 			 }
	 		}
			sequenceField.setUpdateSequence(repeatingSequence);
	 	    repeatingSequence.setGroups(pageArray);
 	   }
	    
		// Only here do the form's groups and fields become visible through its getters.
		form.setFieldGroups(fieldGroups);
		form.setFields(fields);

		// Each contained Application node is kept as its own XML document keyed by id; a repeated
		// id overwrites the earlier entry.
		Node containedApplicationsNode = applicationNode.getFirstChildNode("ContainedApplications");
		if (containedApplicationsNode != null) {
			NodeList containedApplications = containedApplicationsNode.getAllChildNodes("Application");
			for (int containedAppsIndex = 0; containedAppsIndex < containedApplications.size(); containedAppsIndex++) {
				String appId = containedApplications.getNode(containedAppsIndex).getAttribute("id");
				form.getContainedFormTable().put(appId, "<?xml version=\"1.0\"?>" + containedApplications.getNode(containedAppsIndex).getNodeAsString());
			}
		}

		application.recordActionTime("Parsed all forms.");
		
		return form;
	}
	
	/**
	 * Returns true as soon as any indexed list field reports the form and task completed; a form
	 * without such fields returns false.
	 */
	public boolean ListFormCompleted(Long formId, String taskId) {
		for (AirMobilityField field : m_fields) {
			if (field instanceof IndexedListAirMobilityField) {
				if (((IndexedListAirMobilityField) field).ListFormCompleted(formId, taskId)) return true;
			}
		}
		return false;
	}

	/**
	 * Display text comes from the display attribute or else the CDATA. A "##$$" marker with at
	 * least 14 characters from its start turns the next 10 characters into the id and action id
	 * and cuts the display there, so "Pump A ##$$0123456789" gives display "Pump A" and id
	 * "0123456789".
	 */
	private static ListItem configureListItem(AirMobilityApplication application, Node listItemNode, String scaleLowText, String scaleMediumText, String scaleHighText) throws Exception {
		boolean hasAction = false;
    	String display = listItemNode.getAttribute("display");
    	if (StringUtils.isEmpty(display)) display = listItemNode.getCData();
    	String idValue = listItemNode.getAttribute("value");
    	int index = display.indexOf("##$$");
    	if (index >= 0 && display.length() - index >= 14) {
    		hasAction = true;
    		idValue = display.substring(index + 4, Math.min(index + 14, display.length()));
    		display = display.substring(0, index).trim();
    	}
    	// The id attribute is used only when neither the value attribute nor the marker supplied
    	// an id.
    	if (StringUtils.isEmpty(idValue)) idValue = listItemNode.getAttribute("id");
    	ListItem listItem = application.getClientFactory().createListItem(display);
		String sShowOnField = listItemNode.getAttribute("showOnField");
		if (!StringUtils.isEmpty(sShowOnField)) {
			Vector keyValuesVector = new Vector();
			String[] keyValuesArray = StringUtils.split(sShowOnField, '~');
	    	for (int keyValues = 0; keyValues < keyValuesArray.length; keyValues++) {
	    		keyValuesVector.addElement(StringUtils.split(keyValuesArray[keyValues], ';'));
	    	}
			listItem.setShowOnFieldList(keyValuesVector);
		}
		String sHideOnField = listItemNode.getAttribute("hideOnField");
		if (!StringUtils.isEmpty(sHideOnField)) {
			Vector keyValuesVector = new Vector();
			String[] keyValuesArray = StringUtils.split(sHideOnField, '~');
	    	for (int keyValues = 0; keyValues < keyValuesArray.length; keyValues++) {
	    		keyValuesVector.addElement(StringUtils.split(keyValuesArray[keyValues], ';'));
	    	}
	    	listItem.setHideOnFieldList(keyValuesVector);
		}

		// The task list is created only when Task nodes exist, and tasks with empty ids are left
		// out.
		Node hideOnCompletedNode = listItemNode.getFirstChildNode("HideOnCompletedTasks");
		if (hideOnCompletedNode != null) {
			NodeList taskList = hideOnCompletedNode.getAllChildNodes("Task");
			if (taskList != null && taskList.size() > 0) {
				listItem.m_HideOnCompletedTasks = new ArrayList<String>();
				for (Node taskNode : taskList) {
					String value = taskNode.getAttribute("id");
					if (StringUtils.isEmpty(value)) continue;
					listItem.m_HideOnCompletedTasks.add(value);
				}
			}
		}
		listItem.m_sIdValue = idValue;
		listItem.m_isDefault = StringUtils.getBooleanValue(listItemNode.getAttribute("isDefault"));
		
		listItem.m_TaskId = listItemNode.getAttribute("taskId");
		listItem.m_Action = listItemNode.getAttribute("action");
		listItem.m_ActionId = listItemNode.getAttribute("actionId");
		// A marker without an explicit action makes the item a "changeId" action carrying the
		// extracted id.
		if (StringUtils.isEmpty(listItem.m_Action) && hasAction) {
			listItem.m_Action = "changeId";
			listItem.m_ActionId = idValue;
		}
		
		listItem.m_isRequired = StringUtils.getBooleanValue(listItemNode.getAttribute("required"), false);
		
		listItem.m_isEitherOrItem = StringUtils.getBooleanValue(listItemNode.getAttribute("eitherOrItem"), false);
		
		listItem.m_imageId = StringUtils.getIntValue(listItemNode.getAttribute("imageId"), 0);
		
		listItem.m_color = listItemNode.getAttribute("color");

		listItem.m_count = LongUtils.parseLong(listItemNode.getAttribute("count"));	    	    	
		listItem.m_scale = LongUtils.parseLong(listItemNode.getAttribute("scale"));
		listItem.m_resourceId = LongUtils.parseLong(listItemNode.getAttribute("resourceId"));
		
		listItem.m_scaleLowText = listItemNode.getAttribute("scaleLowText");
		listItem.m_scaleMediumText = listItemNode.getAttribute("scaleMediumText");
		listItem.m_scaleHighText = listItemNode.getAttribute("scaleHighText");
		// Item-level scale texts override the field-level defaults passed in.
		if (listItem.m_scaleLowText == null) listItem.m_scaleLowText = scaleLowText;
		if (listItem.m_scaleMediumText == null) listItem.m_scaleMediumText = scaleMediumText;
		if (listItem.m_scaleHighText == null) listItem.m_scaleHighText = scaleHighText;
		
		listItem.m_isEitherOrItem = StringUtils.getBooleanValue(listItemNode.getAttribute("eitherOrItem"));
		
		listItem.m_imageId = StringUtils.getIntValue(listItemNode.getAttribute("imageId"), 0);
		listItem.m_imageColor = listItemNode.getAttribute("imageColor");
		
		listItem.m_iconId = listItemNode.getAttribute("iconId");
		listItem.m_iconColor = listItemNode.getAttribute("iconColor");
		listItem.m_coodinates = listItemNode.getAttribute("geo");
		listItem.m_iconText = listItemNode.getAttribute("iconText");
		
		return listItem;
	}

	/**
	 * A null listField fails the instanceof test and throws. Items with an action mark the field
	 * as an action list, and items with completed-task hiding mark it as having tasks; an empty
	 * collection is not added.
	 */
	private static void addListChoiceNodes(AirMobilityApplication application, ListAirMobilityField listField, Node fieldNode, Node choiceNode, String choiceKey, String choiceCommand) throws Exception {
		if (!(listField instanceof ListAirMobilityField)) throw new Exception("\"listField\" must be ListAirMobilityField or MultiListAirmobilityField for \"addListChoiceNodes\" method.");
    	String scaleLowText = fieldNode.getAttribute("scaleLowText");
		String scaleMediumText = fieldNode.getAttribute("scaleMediumText");
		String scaleHighText = fieldNode.getAttribute("scaleHighText");
		
    	ListItemCollection itemCollection = application.getClientFactory().createListItemCollection();
		NodeList items = choiceNode.getAllChildNodes("Choice");
		for (int i = 0; i < items.size(); i++) {
			Node itemNode = items.getNode(i);
			ListItem item = configureListItem(application, itemNode, scaleLowText, scaleMediumText, scaleHighText);
			if (!StringUtils.isEmpty(item.m_Action)) listField.m_IsActionList = true;
			if (item.m_HideOnCompletedTasks != null && item.m_HideOnCompletedTasks.size() > 0) listField.m_hasTasksToComplete = true;
			itemCollection.addListItem(item);
		}
		
		if (!itemCollection.isEmpty()) listField.getDataSet().addCollection(choiceKey, itemCollection, choiceCommand, null);
	}
	
	/**
	 * The collection carries its key, its command and an empty validation index table, and the
	 * same table goes to the data set with the collection; empty collections are not added, and
	 * the return value is false.
	 */
	private static boolean addIndexedListChoiceNodes(AirMobilityApplication application, KeyedIndexedList keyedIndexedList, Node fieldNode, Node choiceNode, String choiceKey, String choiceCommand) throws Exception {
		String scaleLowText = fieldNode.getAttribute("scaleLowText");
		String scaleMediumText = fieldNode.getAttribute("scaleMediumText");
		String scaleHighText = fieldNode.getAttribute("scaleHighText");
		
    	ListItemCollection itemCollection = application.getClientFactory().createListItemCollection();
    	itemCollection.setKey(choiceKey);
    	itemCollection.setCommand(choiceCommand);
    	Hashtable dataTable = new Hashtable();
    	itemCollection.setValidationIndexTable(dataTable);
		NodeList items = choiceNode.getAllChildNodes("Choice");
		for (int i = 0; i < items.size(); i++) {
			Node itemNode = items.getNode(i);
			ListItem item = configureListItem(application, itemNode, scaleLowText, scaleMediumText, scaleHighText);
			if (!StringUtils.isEmpty(item.m_Action)) {
				keyedIndexedList.setIsActionList(true);
			}
			if (item.m_HideOnCompletedTasks != null && item.m_HideOnCompletedTasks.size() > 0) {
				keyedIndexedList.setHasTasksToComplete(true);
			}
			itemCollection.addListItem(item);
		}
		
		if (!itemCollection.isEmpty()) {
			keyedIndexedList.getDataSet().addCollection(choiceKey, itemCollection, choiceCommand, dataTable);
		}
		return false;
	}
	
	protected static void addDataTagsToListItem(ListItem listItem, Node listItemNode) throws Exception {
		NodeList dataTagNodes = listItemNode.getAllChildNodes("DataTag");
		for (int dataTagIndex = 0; dataTagIndex < dataTagNodes.size(); dataTagIndex++) {
			Node node = dataTagNodes.getNode(dataTagIndex);
			String typeAttribute = node.getAttribute("type");
			if (StringUtils.isEmpty(typeAttribute)) continue;
			
			NodeList valueNodes = node.getAllChildNodes("Value");
			for (int valueIndex = 0; valueIndex < valueNodes.size(); valueIndex++) {
				valueNodes.getNode(valueIndex).getCData();
			}
		}
		return;
	}
	
	/**
	 * The remote site URL wins over the server URL; the version-specific submit command (for
	 * example "submitFormData" for version 2) and then each submission parameter pair are
	 * appended.
	 */
	public String getSubmissionUrl() {
		String url = StringUtils.isEmpty(getRemoteSiteUrl()) ? getApplication().getServerUrl(true) : getRemoteSiteUrl();
		url = StringUtils.addURLParameter(url, "command", getSubmitCommand(m_application));
		Vector submissionParameters = m_application.getSubmissionParameters();
		for (int index = 0; index < submissionParameters.size(); index++) {
			String[] array = (String[])submissionParameters.elementAt(index);
			url = StringUtils.addURLParameter(url, array[0], array[1]);
		}
		return url;
	}
	
	/**
	 * Fields on repeating-sequence groups are left out; every other field contributes its value
	 * node on a new indented line.
	 */
	public void AddFormContentXml(StringBuffer submissionXmlStringBuffer) {
		for(int i = 0; i < size(); i++) {
			AirMobilityField formField = getField(i);
			if(formField.getGroup().getRepeatingSequence() == null) {
				submissionXmlStringBuffer.append("\r\n\t\t");
				submissionXmlStringBuffer.append(formField.getFieldValueXmlNode());
			}
		}
	}

	public String getSubmissionXml(String submissionId) {
		StringBuffer submissionXmlStringBuffer = new StringBuffer();
		submissionXmlStringBuffer.append("<?xml version=\"1.0\"?>");
		submissionXmlStringBuffer.append("\r\n<AirMobilityClientMessage clientVersion=\"" + getApplication().getClientVersion().trim() + "\" deviceManufacturer=\"" + getApplication().getDeviceManufacturer() + "\">");
		submissionXmlStringBuffer.append("\r\n\t<DataSubmission");
		// submissionConfirmation is written only when confirmation is supported, and both settings
		// default to true.
		if (CustomApplication.getAmApplication().getConfigValues().getBooleanValue("submissionConfirmationSupported", true)) {
			Boolean confirmationEnabled = CustomApplication.getAmApplication().getConfigValues().getBooleanValue("submissionConfirmationEnabled", true);
			String isConfirmation = confirmationEnabled ? "true" : "false";
			submissionXmlStringBuffer.append(" submissionConfirmation=\"" + isConfirmation + "\"");
		}
		
		// With version 2 and id 12 this writes formId="12".
		submissionXmlStringBuffer.append(" " + getIdAttributeName(m_application) + "=\"");
		submissionXmlStringBuffer.append(Long.toString(getId()));
		submissionXmlStringBuffer.append("\"");
		Vector submissionParameters = m_application.getSubmissionParameters();
		for (int index = 0; index < submissionParameters.size(); index++) {
			String[] array = (String[])submissionParameters.elementAt(index);
			submissionXmlStringBuffer.append(" ");
			submissionXmlStringBuffer.append(array[0]);
			submissionXmlStringBuffer.append("=\"");
			submissionXmlStringBuffer.append(array[1]);
			submissionXmlStringBuffer.append("\"");
		}
		// Timing is written only after a launch set the start and a submission set the end.
		if (getStartTime() != -1 && getEndTime() != -1) {
			Date startTime = new Date(getStartTime());
			Date endTime = new Date(getEndTime());
			String startTimeString = DateUtils.getFullDateTimeString(startTime);
			String endTimeString = DateUtils.getFullDateTimeString(endTime);
			submissionXmlStringBuffer.append(" startTime=\"" + startTimeString + "\" endTime=\"" + endTimeString + "\"");
		}
		
		String additionalSubmissionData = getApplication().getAdditionalSubmissionData(this);
		if (!StringUtils.isEmpty(additionalSubmissionData)) {
			submissionXmlStringBuffer.append(" " + additionalSubmissionData);
		}
		
		if (!StringUtils.isEmpty(m_sTaskId)) submissionXmlStringBuffer.append(" taskId=\"" + m_sTaskId + "\"");
		if (!StringUtils.isEmpty(submissionId)) submissionXmlStringBuffer.append(" submissionId=\"" + submissionId + "\"");

		submissionXmlStringBuffer.append(">");
		
		// Global values are written before any field, and each value is passed through
		// XMLUtils.formatXmlString.
		submissionXmlStringBuffer.append("<GlobalValues>");
		for (FormGlobalKeyData globalValue : FormsManager.GetTopGlobalKeyValues()) {
			submissionXmlStringBuffer.append("<Value key=\"" + globalValue.key + "\">" + XMLUtils.formatXmlString(globalValue.value) + "</Value>");
		}
		submissionXmlStringBuffer.append("</GlobalValues>");
		
		AddFormContentXml(submissionXmlStringBuffer);
		// Fields of included forms follow this form's own fields, without the repeating-sequence
		// filter applied above.
		for (int groupIndex = 0; groupIndex < groupCount(); groupIndex++) {
			AirMobilityForm includedForm = getGroup(groupIndex).getIncludedForm();
			if (includedForm != null) {
				for (int fieldIndex = 0; fieldIndex < includedForm.size(); fieldIndex++) {
					AirMobilityField formField = includedForm.getField(fieldIndex);
					submissionXmlStringBuffer.append("\r\n\t\t");
					submissionXmlStringBuffer.append(formField.getFieldValueXmlNode());
				}
			}
		}
		
		String additionalContent = getAdditionalSubmissionXmlContent();
		if(!StringUtils.isEmpty(additionalContent)) {
			submissionXmlStringBuffer.append(additionalContent);
		}
		
		// Add resource usage tracking
		ArrayList<ResourceUsageIndex> resourceUsageList = getResourceUsageList();
		// The ResourceUsage block appears only when the subclass reports at least one entry.
		if (resourceUsageList != null && resourceUsageList.size() > 0) {
			submissionXmlStringBuffer.append("\n<ResourceUsage>\n");
			for (ResourceUsageIndex resourceUsageTrack : resourceUsageList ) {
				submissionXmlStringBuffer.append("<Resource ");
				submissionXmlStringBuffer.append( "type=\"" + resourceUsageTrack.type + "\" " );
				submissionXmlStringBuffer.append( "count=\"" + Integer.toString(resourceUsageTrack.count) + "\" " );
				submissionXmlStringBuffer.append( "id=\"" + resourceUsageTrack.id + "\" " );
				// The timestamp is written as the number produced by DateUtils.DateToLong.
				submissionXmlStringBuffer.append( "timestamp=\"" + DateUtils.DateToLong(resourceUsageTrack.timestamp) + "\"" );
				submissionXmlStringBuffer.append( "/>\n" );
			}
			submissionXmlStringBuffer.append("</ResourceUsage>\n");
		}
		
		return submissionXmlStringBuffer.append("\r\n\t</DataSubmission>").append("\r\n</AirMobilityClientMessage>").toString();
	}
	
	public void enableAutoSave(boolean enable){ return;}
	
	public abstract String getLastFieldValue(AirMobilityField field);
	public abstract String getLocalMasterListFieldValue(String key);
	
	protected void populateAdditionalSubmissionAttributes(Node submissionNode){
		return;
	}
	public abstract ArrayList<ResourceUsageIndex> getResourceUsageList();
	
	/**
	 * Called after an update sequence is committed; it does nothing unless a subclass overrides
	 * it.
	 */
	public void simpleReload(boolean startTimer) {}
	
	public String getAdditionalSubmissionXmlContent() {return null;}
	
	/**
	 * With false, BACK from the review screen returns to the last group instead of the additional
	 * display.
	 */
	protected boolean backIntoAdditionalEndOfFormProcessing() {return false;}
	protected void doAdditionalEndOfFormProcessing() {}
	
	public void xxxlog(String msg) {}
	
	public AirMobilityApplication getApplication() {return m_application;}
	public void setApplication(AirMobilityApplication m_airMobilityApp) {this.m_application = m_airMobilityApp;}
	public AirMobilityFieldGroup[] getFieldGroups() {return m_fieldGroups;}
	public void setFieldGroups(AirMobilityFieldGroup[] fieldGroups) {this.m_fieldGroups = fieldGroups;}
	public AirMobilityField[] getFields() {return m_fields;}
	public void setFields(AirMobilityField[] fields) {this.m_fields = fields;}
	
	public long getEndTime() {return m_iEndTime;}
	public void setEndTime(long iEndTime) {this.m_iEndTime = iEndTime;}
	
	public long getId() {return m_iId;}
	public void setId(long newId) {this.m_iId = newId;}
	
	public int getIncludedByFormGroup() {return m_iIncludedByFormGroup;}
	public void setIncludedByFormGroup(int includedByFormGroup) {this.m_iIncludedByFormGroup = includedByFormGroup;}
	public AirMobilityForm getIncludedByForm() {return m_includedByForm;}
	public void setIncludedByForm(AirMobilityForm includedByForm) {this.m_includedByForm = includedByForm;}
	
	public boolean isAllowSubmit() {return m_allowSubmit;}
	
	public boolean isAvailable() {return m_isAvailable;}
	public void setAvailable(boolean isAvailable) {m_isAvailable = isAvailable;}
	
	public boolean isHidden() {return m_isHidden;}
	public void setHidden(boolean isHidden) {m_isHidden = isHidden;}
	public String getDisplayContexts() {return m_DisplayContexts;}
	public void setDisplayContexts(String displayContexts) {m_DisplayContexts = displayContexts;}
	public String getChoiceSetSelectionKeys() {return m_ChoiceSetSelectionKeys;}
	public void setChoiceSetSelectionKeys(String choiceSetSelectionKeys) {m_ChoiceSetSelectionKeys = choiceSetSelectionKeys;}
	
	public boolean isHideAppbarForms() {return m_isHideAppBarForms;}
	public void setHideAppBarForms(boolean hideAppbarForms) {m_isHideAppBarForms = hideAppbarForms;}
	
	public String[] getReloadParameters() {return m_saReloadParameters;}
	public void setReloadParameters(String[] reloadParameters) {this.m_saReloadParameters = reloadParameters;}
	
	public boolean hasMasterList() {return m_hasMasterList;}
	public void setHasMasterList(boolean hasMasterList) {this.m_hasMasterList = hasMasterList;}
	
	public int getCurrentGroupIndex() {return m_iCurrentGroupIndex;}
	public void setCurrentGroupIndex(int currentGroupIndex) {this.m_iCurrentGroupIndex = currentGroupIndex;}
	
	public long getStartTime() {return m_iStartTime;}
	public void setStartTime(long iStartTime) {this.m_iStartTime = iStartTime;}
	
	public String getRemoteSiteUrl() {return m_sRemoteSiteUrl;}
	public void setRemoteSiteUrl(String remoteSiteUrl) {this.m_sRemoteSiteUrl = remoteSiteUrl;}
	
	public String getTitle() {return m_sTitle;}
	public void setTitle(String newTitle) {m_sTitle = newTitle;}
	
	public boolean isSinglePage() {return m_isSinglePage;}
	public void setSinglePage(boolean isSinglePage) {m_isSinglePage = isSinglePage;}
	
	public boolean isContainer() {return m_isContainer;}
	
	public Hashtable getContainedFormTable() {return m_containedFormTable;}
	
	public String getUnavailableMessage() {return m_sUnavailableMessage;}
	public void setUnavailableMessage(String unavailableMessage) {this.m_sUnavailableMessage = unavailableMessage;}
	
	public String getValidateMethod() {return m_sValidateMethod;}

	public void setValidateMethod(String validateMethod) {m_sValidateMethod = validateMethod;}
	
	public int getReturnOnSubmission() {return m_iReturnOnSubmission;}
	public void setReturnOnSubmission(int returnOnSubmission) {m_iReturnOnSubmission = returnOnSubmission;}

	/**
	 * Initialised with its declaration, so the table exists before the constructor body runs and
	 * before getFormFromXml fills it.
	 */
	protected Hashtable m_masterListValuesTable = new Hashtable();
	
}
