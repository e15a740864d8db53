/*
 * Runs the shared logic of list-type form fields: choosing items from a ListFieldDataSet, keeping
 * the chosen ListItem, and writing it out as a Value XML node, while subclasses draw the list
 * through populateList, setSelectedItem and updateUiListValue. initialize reads the attributes
 * that build the append-command table and set up choice-set switching. postInitialize, launchForm,
 * updateForChangedData and selectChoiceSet refresh the data set's filters and then repopulate.
 * Entering the field adds suffixes to item labels when chosen fields are complete. The add action
 * runs through the repeating sequence and comes back through rsItemAdded.
 */
package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.form.RepeatingSequence;
import com.lorvafen.airmobility.client.form.RepeatingSequenceItem;
import com.lorvafen.airmobility.client.list.KeyedList;
import com.lorvafen.airmobility.client.list.ListFieldDataSet;
import com.lorvafen.airmobility.client.list.ListItem;
import com.lorvafen.airmobility.client.list.PopulatableList;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.utils.XMLUtils;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The Class ListAirMobilityField.
 */
public abstract class ListAirMobilityField extends AirMobilityField implements KeyedList, PopulatableList {
	/**
	 * Turned on only by an allowAdd attribute equal to "true", ignoring case and surrounding
	 * spaces; any other value turns it off.
	 */
	protected boolean m_allowAdd = false;

	/**
	 * The item that getValue, getReviewValue and getSubmissionValueNode report; null means nothing
	 * is selected.
	 */
	protected ListItem m_selectedListItem;

	protected ListFieldDataSet m_dataSet;

	/**
	 * Maps an item's display text to its append instruction, the ';'-split parts
	 * "label;suffix;condition;fieldIds", and getAdjustedChoice reads them in that order.
	 */
	protected Hashtable m_appendCommandTable = new Hashtable();

	/**
	 * This class never changes the count, so while it stays 0, isRequired returns false even for a
	 * required field.
	 */
	protected int m_ItemCount = 0;
	public boolean m_IsActionList = false;
	public boolean m_hasTasksToComplete = false;

	public void setIsActionList(boolean isActionList){
		this.m_IsActionList = isActionList;
	}
	public void setHasTasksToComplete(boolean hasTasksToComplete){
		this.m_hasTasksToComplete = hasTasksToComplete;
	}

	public ListAirMobilityField(long localId, long groupLocalId, String groupName, boolean required, String defaultValue) {
		super(localId, groupLocalId, groupName, required);
		setDefaultValue(defaultValue);
	}

	@Override
	public boolean isRequired() {
		// The required flag counts only when the list has at least one item, so an empty list
		// never blocks the form.
		if(m_isRequired){
			if(m_ItemCount > 0) return true;
			return false;
		}
		else return false;
	}

	public void initialize() {
		super.initialize();

		String allowAdd = getAttribute("allowAdd");
		if (allowAdd != null && allowAdd.trim().equalsIgnoreCase("true")) {
			m_allowAdd = true;
		} else {
			m_allowAdd = false;
		}

		String appendOnComplete = this.getAttribute("appendOnComplete");
		if (!StringUtils.isEmpty(appendOnComplete)) {
			// Several instructions are joined with '~'. If two share the same first part, the
			// later one replaces the earlier in the table.
			String[] appendCommands = StringUtils.split(appendOnComplete, '~');
			for (int i = 0; i < appendCommands.length; i++) {
				String[] instructions = StringUtils.split(appendCommands[i], ';');
				this.m_appendCommandTable.put(instructions[0], instructions);
			}
		}

		String sSelectOnValue = this.getAttribute("selectOnValue");
		if (!StringUtils.isEmpty(sSelectOnValue)) {
			// The second ';'-separated part names the field whose changes this list listens to.
			// The full attribute string is later passed to m_form.queryValue in updateChoices.
			String[] selectOnParms = StringUtils.split(sSelectOnValue, ';');
			AirMobilityField selector = m_form.getFieldByKey(selectOnParms[1]);
			if (selector != null) selector.addKeyedListListener(this);
		}

		// At this point only the global-key form is applied, while postInitialize calls
		// updateChoices for both forms.
		String choiceSetSelectionKey = getAttribute("choiceSetSelectionKey");
		if (!StringUtils.isEmpty(choiceSetSelectionKey)) {
			this.updateChoices();
		}
	}

	@Override
	public void updateForChangedData() {
		super.updateForChangedData();
		if (m_dataSet != null && m_dataSet.getCurrentList() != null) {
			String existingValue = getValue();

			// The CRC taken before refreshFilters shows whether the filters really changed the
			// list, so an unchanged list is not rebuilt.
			long previousCrc = m_dataSet.getCurrentList().getCRCValue();
			ListFieldDataSet changes = m_dataSet;
			changes.refreshFilters();
			if (m_dataSet.getCurrentList().getCRCValue() != previousCrc) {
				populateList();
				// The value is read before populateList and set again afterwards, so the user's
				// choice survives the rebuild when the item still exists.
				setValue(existingValue);
			}
		}
	}

	public void setValue(String value) {
		if (m_dataSet != null) {
			boolean bSet = false;
			if (!StringUtils.isEmpty(value)) {

				// The loop does not stop at a match, so if several items share the value, the last
				// one is the one selected.
				for (int j = 0; j < m_dataSet.size(); j++) {
					ListItem item = (ListItem) m_dataSet.getListItem(j);
					if (item.getValue().equals(value)) {
						m_selectedListItem = item;
						setSelectedItem(j);
						bSet = true;
					}
				}
			}
			// An empty value or one with no match asks the UI for index -1, but only when the data
			// set has items.
			if (!bSet && m_dataSet != null && !m_dataSet.isEmpty()) {
				// No matching item: clear the selection
				setSelectedItem(-1);
			}
		}
	}

	/**
	 * Returns every item whose value is not among the ';'-separated selected values, each followed
	 * by ';'. For example, with items A, B, C and value "B", it returns "A;C;". An item that
	 * throws adds a lone ';'.
	 */
	public String getUnselectedValue() {
		String curItemValue = getValue();
		String[] curItemValues = StringUtils.split(curItemValue, ';');
		List v = Arrays.asList(curItemValues);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_dataSet.size(); i++) {
			try {
				if (!v.contains(((ListItem) m_dataSet.getListItem(i)).getValue())) {
					sb.append(((ListItem) m_dataSet.getListItem(i)).getValue());
					sb.append(';');
				}

			} catch (Exception ex) {
				sb.append(';');
			}
		}
		return sb.toString();
	}

	public String getValue() {
		return m_selectedListItem == null ? "" : m_selectedListItem.getValue();
	}

	public String getReviewValue() {
		String value = "";
		if (m_selectedListItem != null) {
			if (m_selectedListItem instanceof ListItem) {
				value = ((ListItem) m_selectedListItem).getDisplayText().trim();
			} else {
				value = m_selectedListItem.getValue().trim();
			}
		}
		return value;
	}

	public abstract void populateList();

	public abstract void setSelectedItem(int index);

	protected abstract void updateUiListValue(int i, String newChoice);

	public String getSubmissionValueNode() {

		// With an item value of "7" and display "Red", the result is <Value
		// listItemIds="7">Red</Value>, where the display text is trimmed and passed through
		// XMLUtils.formatXmlString. With no selection, the result is "<Value></Value>".
		StringBuffer sb = new StringBuffer("<Value");

		if (m_selectedListItem != null){

			if(m_selectedListItem instanceof ListItem)
			{
				sb.append(" listItemIds=\"");
				sb.append(m_selectedListItem.getValue());
				sb.append("\">");
				if(!StringUtils.isEmpty(m_selectedListItem.getDisplayText())){
					sb.append(XMLUtils.formatXmlString(m_selectedListItem.getDisplayText().trim()));
				}

				sb.append("</Value>");
			}else
			{
				sb.append(">");
				if(!StringUtils.isEmpty(m_selectedListItem.getValue())){
					sb.append(XMLUtils.formatXmlString(m_selectedListItem.getValue().trim()));
				}

				sb.append("</Value>");
			}
		}else
		{
			sb.append("></Value>");
		}
		return sb.toString();
	}

	public void setValueToDefault() {
		// Only the "specificValue" default type reads default flags from the list. The first item
		// flagged as default is selected, and if none is flagged the selection stays as it was.
		if (m_sDefaultType.equals("specificValue")) {
			if (m_dataSet != null) {
				for (int j = 0; j < m_dataSet.size(); j++) {
					ListItem item = (ListItem) m_dataSet.getListItem(j);
					if (item.isDefault()) {
						m_selectedListItem = item;
						setSelectedItem(j);
						break;
					}
				}
			}
		} else {
			super.setValueToDefault();
		}
	}

	@Override
	public Vector getAdditionalActions() {
		// Each action is a three-element array: an id that performAction checks, a label from the
		// addCommand attribute or the app's "add" string, and null.
		if (this.m_allowAdd) {
			Vector v = new Vector();
			String addCommand = this.getAttribute("addCommand");
			if (StringUtils.isEmpty(addCommand)) addCommand = CustomApplication.getAppContext().getString(R.string.add);
			v.addElement(new String[] { "addNew", addCommand, null });
			return v;
		}
		return null;
	}

	@Override
	public void performAction(String[] actionProperties) {
		if (actionProperties != null && actionProperties[0] != null) {
			// Opening the repeating sequence does not add anything yet; the new item reaches the
			// list later through rsItemAdded.
			if (actionProperties[0].equals("addNew")) {
				if (this.m_repeatingSequence != null) {
					this.m_repeatingSequence.prepareAdd();
					this.m_repeatingSequence.show();
				}
			}
		}
	}

	@Override
	public void postInitialize() {
		updateChoices();
	}

	@Override
	public void launchForm() {
		super.launchForm();
		// Match values are taken from the form before the filters are refreshed, so the filters
		// work on current form data before populateList draws the list.
		m_dataSet.updateMatchValues(m_form);
		m_dataSet.refreshFilters();
		populateList();
	}

	@Override
	public void enterField() {
		super.enterField();
		applyAppendedCommands();
	}

	/**
	 * Each label is looked up by the item's own display text, and the result goes only to the UI
	 * through updateUiListValue; this method does not write into the data set item.
	 */
	public void applyAppendedCommands() {
		if (!this.m_appendCommandTable.isEmpty() && m_dataSet != null) {
			for (int i = 0; i < m_dataSet.size(); i++) {
				ListItem item =  m_dataSet.getListItem(i);
				String curDisplay = item.getDisplayText();
				String newChoice = this.getAdjustedChoice(curDisplay);
				updateUiListValue(i, newChoice);
			}
		}
	}

	public void updateChoices() {

		String selectOnValue = this.getAttribute("selectOnValue");
		if (!StringUtils.isEmpty(selectOnValue)) {
			// A selectOnValue attribute takes priority; the global choiceSetSelectionKey is read
			// only when selectOnValue is empty. An empty query result leaves the current choice
			// set in place.
			String updateKey = m_form.queryValue(selectOnValue);
			if (!StringUtils.isEmpty(updateKey)) this.selectChoiceSet(updateKey);
		} else {
			String choiceSetSelectionKey = getAttribute("choiceSetSelectionKey");
			if (!StringUtils.isEmpty(choiceSetSelectionKey)) {
				String updateKey = FormsManager.getGlobalKeyValue(choiceSetSelectionKey);
				if (!StringUtils.isEmpty(updateKey)) this.selectChoiceSet(updateKey);
			}
		}
	}

	public void addItemToList(String newItem) {
		ListItem li = this.m_form.getApplication().getClientFactory().createListItem(newItem);
		this.m_dataSet.addListItem(li);
	}

	/**
	 * Returns the label unchanged when it has no instruction. For example, with "Inspect;
	 * (done);all;12_3|12_4", "Inspect" becomes "Inspect (done)" only when the fields with ids
	 * (12,3) and (12,4) are both complete. With "any", one complete field is enough.
	 */
	public String getAdjustedChoice(String curDisplay) {
		String[] choiceParms = (String[]) m_appendCommandTable.get(curDisplay);

		boolean append = false;

		if (choiceParms != null) {

			String toAppend = choiceParms[1];
			String condition = choiceParms[2];
			String[] fieldParms = StringUtils.split(choiceParms[3], '|');

			if (condition.equals("any")) {

				//An "any" condition is true as soon as a field is found that IS complete.
				for (int p = 0; p < fieldParms.length; p++) {
					// Each field reference is two ids joined by '_', parsed as longs and passed to
					// m_form.getFieldByIds.
					String[] fieldInfoTemp = StringUtils.split(fieldParms[p], '_');
					if (m_form.getFieldByIds(Long.parseLong(fieldInfoTemp[0]), Long.parseLong(fieldInfoTemp[1])).isCompleted()) {
						append = true;
						break;
					}
				}

			} else if (condition.equals("all")) {
				append = true; //Assume true unless proven otherwise

				//An "all" condition is false as soon as a field is found that IS NOT complete.
				for (int p = 0; p < fieldParms.length; p++) {
					String[] fieldInfoTemp = StringUtils.split(fieldParms[p], '_');
					AirMobilityField fldCompare = m_form.getFieldByIds(Long.parseLong(fieldInfoTemp[0]),
							Long.parseLong(fieldInfoTemp[1]));
					if (!fldCompare.isCompleted()) {
						append = false;
						break;
					}
				}
			}

			if (append) curDisplay += toAppend;


		}
		return curDisplay;
	}

	public void selectChoiceSet(String selectionKey) {
		// The list is refiltered and redrawn only when setCurrentKey returns true, so selecting
		// the current key again does no work.
		if (m_dataSet.setCurrentKey(m_form.getApplication(), selectionKey)) {
			m_dataSet.refreshFilters();
			populateList();
		}
	}

	public void setRepeatingSequence(RepeatingSequence rs) {
		super.setRepeatingSequence(rs);
	}

	@Override
	public void rsItemAdded(RepeatingSequence instance, RepeatingSequenceItem addedItem) {
		super.rsItemAdded(instance, addedItem);
		// The mask attribute is turned into the new row's display text; an empty result adds
		// nothing and does not redraw.
		String rsMask = instance.getNewItemDisplay(this.getAttribute("repeatingSequenceValueMask"));
		if (!StringUtils.isEmpty(rsMask)) {
			addItemToList(rsMask);
			populateList();
		}
	}

	public boolean isEmpty() {
		// A missing data set counts as empty, the same as one with no items.
		if (m_dataSet == null || m_dataSet.isEmpty()) {
			return true;
		}
		return false;
	}

	public Hashtable getAppendCommandTable() {
		return m_appendCommandTable;
	}

	public void setAppendCommandTable(Hashtable appendCommandTable) {
		m_appendCommandTable = appendCommandTable;
	}

	public ListFieldDataSet getDataSet() {
		return m_dataSet;
	}

	public void setDataSet(ListFieldDataSet dataSet) {
		m_dataSet = dataSet;
	}
}
