/*
 * Displays and edits a multi-select list field on Android in one of three modes: a complex list
 * whose per-item count, scale and checked state come from XML, a grid of action icons, or a
 * multi-select spinner. The complex flag wins over the icon flag, and the spinner is used when
 * neither is set. getView builds the widget once; populateList calls it and then fills the widget.
 * setValue and getValue translate between a semicolon-separated value string and the selections. A
 * selection change runs fieldChanged, which stores refresh data and calls updateValue, and then
 * asks the form to update all fields. exitForm drops the views so the next getView builds them
 * again.
 */
package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.list.AndroidListFieldDataSet;
import com.lorvafen.airmobility.client.android.list.ComplexListItemAdapter;
import com.lorvafen.airmobility.client.android.storage.RefreshDataStore;
import com.lorvafen.airmobility.client.android.storage.WhittledValuesStore;
import com.lorvafen.airmobility.client.android.ui.ActionIconAdapter;
import com.lorvafen.airmobility.client.android.ui.ActionIconHandler;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.ui.GridAutofitLayoutManager;
import com.lorvafen.airmobility.client.android.ui.MultiSpinner;
import com.lorvafen.airmobility.client.android.ui.NonScrollListView;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.IndexedMultiListAirMobilityField;
import com.lorvafen.airmobility.client.form.RepeatingSequence;
import com.lorvafen.airmobility.client.list.ListItem;
import com.lorvafen.airmobility.client.list.PopulatableList;
import com.lorvafen.airmobility.client.storage.ActionIconItemIndex;
import com.lorvafen.airmobility.client.storage.RefreshDataIndex;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.xml.Document;
import com.lorvafen.airmobility.client.xml.Node;
import com.lorvafen.airmobility.client.xml.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.acra.ACRA;

/**
 * The form's icon adapter calls back into takeActionIconAction because this class implements
 * ActionIconHandler.
 */
public class AndroidIndexedMultiListAirMobilityField extends IndexedMultiListAirMobilityField implements
		AndroidAirMobilityField, PopulatableList, ActionIconHandler {

	/**
	 * The container built by getView; null means it has not been built yet, and exitForm sets it
	 * back to null.
	 */
	protected View m_layout = null;
	/**
	 * Comes from the androidTextSize attribute in initialize; populateList copies it into
	 * m_currentTextSizeFloat when no current size is set.
	 */
	protected Float m_defaultTextSizeFloat;
	protected Float m_currentTextSizeFloat;
	protected MultiSpinner m_spinner = null;
	protected MultiSpinner.MultiSpinnerListener m_spinnerListener = null;
	protected ListView m_listView = null;
	protected RecyclerView m_recyclerView = null;
	private ActionIconAdapter m_actionIconAdapter ;
	GridAutofitLayoutManager m_GridAutofitLayoutManager;
	/**
	 * Icon mode only: one entry per item of the current list, in the same order as the data set,
	 * so setValue can index both with the same i.
	 */
	private ArrayList<ActionIconItemIndex> actionIconItems = new ArrayList<ActionIconItemIndex>();

	public AndroidIndexedMultiListAirMobilityField(long a_iTemplateId, long a_iId, String a_sPrompt, boolean a_bRequired, String a_sValueTag) {
		super(a_iTemplateId, a_iId, a_sPrompt, a_bRequired, a_sValueTag);
	}

	/**
	 * Whittled values are kept per form, template and field, e.g. form 5, template 12 and field 3
	 * give the key "5_12_3".
	 */
	protected String getWhittleKey() {
		return Long.toString(m_form.getId()) + "_" + Long.toString(m_iTemplateId) + "_" + Long.toString(m_iId);
	}
	@Override
	public void addToWhittleValueList(String a_sText) {
		 new WhittledValuesStore(((AndroidAirMobilityForm)m_form).getContext()).addWhittledValue(getWhittleKey(), a_sText);
	}
	
	@Override
	public Vector getWhittledValueList() {
		return new WhittledValuesStore(((AndroidAirMobilityForm)m_form).getContext()).getWhittledValueList(getWhittleKey());
	}
	
	
	/**
	 * Joins the display text of the selected items with ';', e.g. selections {true,false,true}
	 * over Red, Green, Blue show "Red;Blue". The array must be at least as long as the data set.
	 */
	@SuppressWarnings("unchecked")
	protected void updateTextDisplay(boolean[] a_bSelections) {
		StringBuilder sbDisplayValue = new StringBuilder();
		for(int i=0; i<m_dataSet.size(); i++) {
			if(a_bSelections[i]) {
				if(sbDisplayValue.length() > 0) sbDisplayValue.append(";");
				sbDisplayValue.append(m_dataSet.getDisplayText(i));
			}
		}
		m_spinner.setText(sbDisplayValue.toString());
	}

	@Override
	public View getView() {
		// Built only once; later calls return the cached container.
		if(null==m_layout) {
			AmControlContainer container = ((AndroidAirMobilityForm)m_form).createControlContainer();
			m_layout = container;
			TextView tvLabel = (TextView)container.findViewById(R.id.label);
			tvLabel.setText(Utils.configurePrompt(m_sPrompt)); 

			if(m_bComplex) {
				m_listView = new NonScrollListView(((AndroidAirMobilityForm)m_form).getContext(), null);
				container.setInnerView(m_listView);
				// Lets many rows be checked at once, and keeps child views from taking focus so a
				// row tap reaches the list itself.
				m_listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
				m_listView.setItemsCanFocus(false);
			}
			else if(m_bIconList) {
				m_recyclerView = new RecyclerView(((AndroidAirMobilityForm)m_form).getContext(), null);
				m_recyclerView.setId(R.id.recycler_view);
				container.setInnerView(m_recyclerView);
				// The height is 0 with weight 1, so the parent LinearLayout sets the height from
				// the weight share. Nested scrolling is off, so the grid does not scroll on its
				// own.
				LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0);
				ll_lp.weight = 1;
				ll_lp.gravity = Gravity.TOP;
				m_recyclerView.setLayoutParams(ll_lp);
				m_recyclerView.getLayoutParams().height = 0;
				m_recyclerView.setNestedScrollingEnabled(false);
				m_recyclerView.setFocusable(false);

				// Returning true makes the animator reuse the same view holder on
				// notifyItemChanged, so a toggled icon is redrawn in place instead of cross-fading
				// a copy.
				RecyclerView.ItemAnimator animator = new DefaultItemAnimator() {
					public boolean canReuseUpdatedViewHolder (RecyclerView.ViewHolder viewHolder) {
						return true;
					}
				};
				m_recyclerView.setItemAnimator(animator);
			}
			else {
				// Spinner mode; the MultiSpinner inside this layout is looked up later in
				// populateList.
				container.setInnerView(((AndroidAirMobilityForm)m_form).getLayoutInflater(), R.layout.am_indexed_multi_list);
			}
		}
		return m_layout;
	}

	public void fieldChanged() {
		super.fieldChanged();
		// With a refresh key set, the current value is saved under that key. Inside a repeating or
		// update group it is also tied to the sequence field's global key, and the repeating
		// sequence is preferred.
		if(!StringUtils.isEmpty(m_RefreshDataKey)) {
			String value =getValue();
			RefreshDataIndex rdi = new RefreshDataIndex(m_RefreshDataKey, value);
			if(m_group.isRepeatingOrUpdateSequence()) {
				RepeatingSequence rs = (m_group.getRepeatingSequence() == null ? m_group.getUpdateSequence() : m_group.getRepeatingSequence()) ;
				if(rs != null &&
						rs.getField() != null)
					rdi.relatedGlobalKey = rs.getField().GetGlobalValueIdKey();
			}
			new RefreshDataStore(CustomApplication.getAppContext()).set(rdi);
		}
		updateValue();
	}
	
	/**
	 * Returns false for an empty value, a missing data set or a value not in the list. Complex
	 * mode reads the item's own checked flag, because isItemChecked returns true for every index
	 * there.
	 */
	public boolean isValueSelected(String a_value) {
		if(!StringUtils.isEmpty(a_value) && m_dataSet != null ) {
			int index = m_dataSet.findValue(a_value);
			if (index >= 0)
				return m_bComplex ? m_dataSet.getListItem(index).m_setChecked : isItemChecked(index);
		}
		return false;
	}
	/**
	 * An index past the spinner's selection array or past the icon list counts as unchecked.
	 */
	public boolean isItemChecked(int a_iIndex) {
		if(m_bComplex) return true;	// this function is for a single spinner or list
		else if(m_spinner != null) {
			boolean[] bButtons = m_spinner.getSelected();
			return (null!=bButtons && a_iIndex < bButtons.length ? bButtons[a_iIndex] : false);
		}
		else if(m_bIconList) {
			return (a_iIndex < actionIconItems.size() ? actionIconItems.get(a_iIndex).m_isSelected : false);
		}
		return false;
	}

	/**
	 * Complex mode returns the submission XML and icon mode returns m_sDisplayValue. Spinner mode
	 * joins the values of the selected items, e.g. A and C selected give "A;C;", trimmed to "A;C".
	 */
	public String getValue() {
		if(m_bComplex) {
			return getSubmissionValueNode();
		}
		else if(m_bIconList) {
			return m_sDisplayValue;
		}
		else {
			StringBuffer value = new StringBuffer();
			if(m_dataSet == null || m_spinner == null) return value.toString();
			for(int i=0; i<m_dataSet.size(); i++) {
				try {
					if(m_spinner.getSelected()[i]) {
						value.append(m_dataSet.getListItem(i).getValue());
						value.append(';');
					}
				} catch (Exception e) {
					value.append(';');
				}
			}
			String retval = value.toString();
			if(retval.length() > 0 && retval.endsWith(";")) retval = retval.substring(0,retval.length()-1);
			return retval;
		}
 	}
	
	public String getReviewValue() {
		if(m_bComplex) {
			// Complex mode shows a count rather than names: one checked item uses the singular
			// string, any other count, including 0, fills in the plural format.
			ArrayList<ListItem> al_listItems = m_dataSet.getCurrentList().getItemArrayList();
			int iChecked = 0;
			for (ListItem li : al_listItems) {
				if(li.m_setChecked) iChecked++;
			}
			if(1==iChecked) {
				return String.format(CustomApplication.getAppContext().getString(R.string.one_item_checked));
			}
			else {
				return String.format(CustomApplication.getAppContext().getString(R.string.x_items_checked), iChecked);
			}
		}
		else if(m_bIconList) {
			return m_sDisplayValue;
		}
		else {
			// Joins the display texts rather than the stored values. An empty string is returned
			// while the list or spinner is not set up.
			StringBuffer value = new StringBuffer();
			if(m_dataSet == null || m_spinner == null || m_spinner.getSelected() == null) return value.toString();
			for(int i=0; i<m_dataSet.size(); i++) {
				if(m_spinner.getSelected()[i]) {
					if(value.length() > 0) value.append(';');
					value.append(m_dataSet.getListItem(i).getDisplayText());
				}
			}
			String retval = value.toString();
			if(retval.length() > 0 && retval.endsWith(";")) retval = retval.substring(0,retval.length()-1);
			return retval;
		}
	}
	public void setContainsFilterText(String filterText) {
		m_dataSet.setContainsFilterText(filterText);
		// Refreshing right after setting the text makes the current list reflect the new filter.
		m_dataSet.refreshFilters();
	}

	public void takeActionIconAction(ActionIconItemIndex indexThatWasTouched) {
		if(actionIconItems == null) return;
		// indexOf compares with equals, so an item that is not in the current list is ignored.
		int indexTouched = actionIconItems.indexOf(indexThatWasTouched);
		if(indexTouched < 0) return;
		indexThatWasTouched.m_isSelected = !indexThatWasTouched.m_isSelected;
		m_actionIconAdapter.notifyItemChanged(indexTouched);
		// Only turning an item on clears others. If the touched item is either-or, every other
		// selected item is cleared; otherwise only selected either-or items are cleared. Turning
		// an item off clears nothing.
		if(indexThatWasTouched.m_isSelected) {
			boolean thisItemEitherOr = indexThatWasTouched.m_isEitherOrItem;
			for (int i = 0; i < actionIconItems.size(); i++) {
					if (i == indexTouched) continue;
					ActionIconItemIndex aii = actionIconItems.get(i);
					if((aii.m_isEitherOrItem || thisItemEitherOr ) && aii.m_isSelected) {
						aii.m_isSelected = false;
						m_actionIconAdapter.notifyItemChanged(i);
					}
			}
		}

		// Recompute the stored value first, then let the form refresh the fields that depend on
		// it.
		fieldChanged();
		((AndroidAirMobilityForm)m_form).updateAllFields(this);
	}


	@SuppressWarnings("unchecked")
	public void populateList() {
		// Makes sure the list view, recycler view or spinner layout exists before it is filled.
		getView(); // initialize when not already launched
		if(m_bComplex) {
			ArrayList<ListItem> al_listItems = m_dataSet.getCurrentList().getItemArrayList();
			NodeList listItemNodes = null;
			try {
				Document doc = new Document();
				// Item nodes are matched to list items by position. A parse failure gives an empty
				// node list, so every item falls back to the defaults below.
				doc.initialize(m_ComplexData, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				listItemNodes = doc.getNodeList("/*/List/Item");
			} catch (Exception e) {
				listItemNodes = new NodeList(null);
			}
			int i=0;
			for (ListItem li : al_listItems) {
				li.m_countText = countText;
				if(i < listItemNodes.size()) {
					Node item = listItemNodes.get(i);
					String itemCount = item.getAttribute("count");
					// A missing count becomes 0, and so does an unparsable one. A missing scale
					// keeps the item's own scale, and an unparsable one becomes scaleMinimum.
					if(null == itemCount) li.m_setCount = new Long(0);
					else li.m_setCount = LongUtils.tryParseLong(itemCount, 0L);
					String itemScale = item.getAttribute("scale");
					if(null == itemScale) li.m_setScale = li.m_scale;
					else li.m_setScale = LongUtils.tryParseLong(itemScale, scaleMinimum);
					li.m_setChecked = StringUtils.getBooleanValue(item.getAttribute("isChecked"));
				}
				else {
					// Items beyond the saved nodes start unchecked, with count 0 and their own
					// scale.
					li.m_setCount = new Long(0);
					li.m_setScale = li.m_scale;
					li.m_setChecked = false;
				}
				i++;
			}
			ComplexListItemAdapter adapter = new ComplexListItemAdapter(((AndroidAirMobilityForm)m_form).getContext(), al_listItems);
			m_listView.setAdapter(adapter);
		}
		else if(m_bIconList) {

			// Rebuilt from the current list on each call, using the position as the item's ids.
			// Items without a colour get the default colour string.
			actionIconItems.clear();
			int i = 0;
			for (ListItem li : m_dataSet.getCurrentList().getItemArrayList()) {
				String newColor  = StringUtils.isEmpty(li.m_color)?"325494":li.m_color;
				ActionIconItemIndex aii= new
						ActionIconItemIndex(0L, (long)i, li.getDisplayText(), "", "",
						(long) li.m_imageId,
						newColor, null, (long)i,null,null,null,null,null);
				aii.m_isEitherOrItem =li.m_isEitherOrItem;
				actionIconItems.add(aii);
				i++;
			}
			m_actionIconAdapter = new ActionIconAdapter(((AndroidAirMobilityForm) m_form).getActivity(), this, actionIconItems);
			m_actionIconAdapter.grayBackground=true;

			m_GridAutofitLayoutManager = new GridAutofitLayoutManager(((AndroidAirMobilityForm) m_form).getContext());
			m_GridAutofitLayoutManager.setColumnWidth(Utils.dpToPx(96.0f), Utils.dpToPx(8f));
			m_recyclerView.setLayoutManager(m_GridAutofitLayoutManager);

			m_recyclerView.setAdapter(m_actionIconAdapter);
			m_recyclerView.setVisibility(View.VISIBLE);
			// Posted so the refresh runs on a later turn of the UI thread, after the adapter and
			// layout manager are attached.
			m_recyclerView.post(new Runnable() {
				@Override
				public void run() {
					m_actionIconAdapter.notifyDataSetChanged();
				}
			});


		}
		else {
			m_spinner = (MultiSpinner) m_layout.findViewById(R.id.am_indexed_multi_list);
			// A change in the dropdown updates the shown text, the stored value and the dependent
			// fields, in that order.
			m_spinnerListener = new MultiSpinner.MultiSpinnerListener() {
				public void onItemsSelected(boolean[] selected) {
					updateTextDisplay(selected);
					fieldChanged();
					((AndroidAirMobilityForm)m_form).updateAllFields(AndroidIndexedMultiListAirMobilityField.this);
				}
			};
			m_spinner.setOnItemsSelectedListener(m_spinnerListener);
				
			// Set up adapter
			if (m_currentTextSizeFloat == null)
				m_currentTextSizeFloat = m_defaultTextSizeFloat;
	
			m_dataSet.size();
	
			ArrayList<String> list = m_dataSet == null ? new ArrayList<String>() : ((AndroidListFieldDataSet)m_dataSet).getArrayList();
	
			String variableHeight = getAttribute("variableHeight");
			// Setting the variableHeight attribute to "true" (trimmed, case ignored) picks the
			// variable-height row layout; otherwise the platform's multiple-choice row is used.
			int listItemLayoutId = (variableHeight != null && variableHeight.trim().equalsIgnoreCase("true")) ? R.layout.am_checked_list_item_variable_height : android.R.layout.simple_list_item_multiple_choice;
			ArrayAdapter<String> adapter = new ArrayAdapter<String> (((AndroidAirMobilityForm)m_form).getContext(), listItemLayoutId, list);
			m_spinner.setAdapter(m_dataSet, adapter, false, m_spinnerListener);
			// The shown text comes from the spinner's current selection.
			updateTextDisplay(m_spinner.getSelected());
		}
	}
	
	public void setValue(String a_sValue) {
		if(m_bComplex) {
			// In complex mode the value is the XML itself, so the list is rebuilt from it before
			// the shared selection pass below.
			m_ComplexData = a_sValue;
			populateList();
		}
		if(m_dataSet != null ) {
			// Marks each item whose value appears in the list, e.g. "A;C" over A, B, C gives
			// {true,false,true}. In icon mode actionIconItems must have as many entries as the
			// data set, so populateList must already have run.
			List<String> values = getValueList(a_sValue);
			
			boolean bListChanged=false;
			boolean[] bButtons = new boolean[m_dataSet.size()];
			for(int i=0; i<m_dataSet.size(); i++) {
				bButtons[i] = values.contains(m_dataSet.getListItem(i).getValue());
				if(m_bIconList) {
					 bListChanged |= (actionIconItems.get(i).m_isSelected != bButtons[i]);
					actionIconItems.get(i).m_isSelected = bButtons[i];
				}
			}
			if(m_bIconList) {
				// The grid is redrawn only when at least one icon's state actually changed.
				if (bListChanged) m_actionIconAdapter.notifyDataSetChanged();
			}
			else {
				if (m_spinner != null)
					m_spinner.setSelected(bButtons);
			}
		}
		updateValue();
	}

	/**
	 * An empty string gives an empty list, and repeated entries are kept.
	 */
	private List<String> getValueList(String a_sValue_semicolonSeparated) {
		List<String> values = new ArrayList<String>();
		if(!StringUtils.isEmpty(a_sValue_semicolonSeparated)) {
			String temp[] = StringUtils.split(a_sValue_semicolonSeparated, ";");
			for(int i=0; i<temp.length; i++)
				values.add(temp[i]);
		}
		return values;
	}
	
	public void initialize() {
		super.initialize();
		
		String s = getAttribute("androidTextSize");
		// A text that is not a number makes the Float constructor throw NumberFormatException.
		if(!StringUtils.isEmpty(s))
			m_defaultTextSizeFloat = new Float(s);
		
		// Tell the data set to hide the hideable list items
		m_dataSet.addListFilter(CustomApplication.getAmApplication().getClientFactory().createShowHideListFilter());
		
		// Tell the data set to hide the completed tasks if the form has tasks to complete
		if(m_hasTasksToComplete)
			m_dataSet.addListFilter(CustomApplication.getAmApplication().getClientFactory().createCompletedTaskListFilter());
	}
	
	public void launchForm() {
		super.launchForm();
		// The list is filled only after the base class has launched.
		populateList();
	}
	
	public void exitForm() {
		super.exitForm();
		// Clearing filters and views makes the next launch build the widget and filters from
		// scratch.
		m_dataSet.clearFilters();
		m_layout = null;
		m_spinner = null;
		m_listView = null;
		m_ComplexData = null;
	}

	@Override
	public boolean doEitherOrCheck(int iIndex, boolean isCheck) {
		// Only acts in spinner mode with an either-or item set. It edits the array from
		// getSelected in place and then sets it back. It always returns false.
		if(m_isEitherOr && m_iEitherOrItem >= 0 && m_dataSet != null && m_spinner != null) {
			boolean[] bButtons = m_spinner.getSelected();
			// Checking the either-or item unchecks every other item.
			if(iIndex == m_iEitherOrItem && isCheck && m_dataSet != null) {
				// clear all of the non-null buttons
				for(int i=0; i<m_dataSet.size(); i++) {
					if(i != iIndex)
						bButtons[i] = false;
				}
			}
			else {
				if(iIndex != m_iEitherOrItem) {
					// Unchecking an ordinary item re-checks the either-or item only when no other
					// ordinary item is still checked. Checking an ordinary item unchecks the
					// either-or item.
					if(!isCheck) {
						// only clear the null item if no other items are checked
						boolean bOthersChecked = false;
						if(m_dataSet != null) {
							for(int i=0; i<m_dataSet.size(); i++) {
								if(i != m_iEitherOrItem && i != iIndex) {
									if(bButtons[i]) {
										bOthersChecked = true;
										break;
									}
								}
							}
						}
						if(!bOthersChecked)
							bButtons[m_iEitherOrItem] = true;
					}
					else bButtons[m_iEitherOrItem] = false;
				}
			}
			m_spinner.setSelected(bButtons);
		}
		return false;
	}
	
	/**
	 * Everything goes into one serializable map under "field_data_<templateId>_<id>". Data-set
	 * entries are added only when present, and selections only in spinner mode.
	 */
	public void saveState(Bundle outState) {
		HashMap<String, Object> saveState = new HashMap<String, Object>();
		saveState.put("defaultKey",m_sDefaultSetKey);
		saveState.put("hasAdditionalInfo",m_hasAdditionalInfo);
		saveState.put("permChoicesAddedTable",m_permChoicesAddedTable);
		saveState.put("permChoices",m_permChoices);
		saveState.put("isWhittleMode",m_isWhittleMode);
		saveState.put("isEitherOr",m_isEitherOr);
		saveState.put("eitherOrItem",m_iEitherOrItem);
		saveState.put("allowAdd", m_allowAdd);
		saveState.put("mandatoryValuesList", m_mandatoryValuesList);
		
		if(m_dataSet != null) {
			if(!StringUtils.isEmpty(m_dataSet.getDefaultKey())) saveState.put("dataSetDefaultKey", m_dataSet.getDefaultKey());
			if(m_dataSet.getCommandList() != null) saveState.put("dataSetCommandList", m_dataSet.getCommandList());
			if(m_dataSet.getFilterList() != null) saveState.put("dataSetFilterList", m_dataSet.getFilterList());
			if(!StringUtils.isEmpty(m_dataSet.getCurrentKey())) saveState.put("dataSetCurrentKey", m_dataSet.getCurrentKey());
			if(m_spinner != null) saveState.put("currentSelections",m_spinner.getSelected());
		}
		outState.putSerializable("field_data_" + getTemplateId() + "_" + getId(),saveState);
	}
	
	@SuppressWarnings("unchecked")
	public void restoreState(Bundle savedInstanceState) {
		HashMap<String, Object> restoreState = null;
		try {
			// A read failure is reported quietly through ACRA and treated as having no saved
			// state.
			restoreState = (HashMap<String, Object>)savedInstanceState.getSerializable("field_data_" + getTemplateId() + "_" + getId());
		} catch (Throwable e) {
			ACRA.getErrorReporter().handleSilentException(e);
		}
		if(restoreState == null) return;
		
		m_sDefaultSetKey = (String)restoreState.get("defaultKey");
		m_hasAdditionalInfo = (Boolean)restoreState.get("hasAdditionalInfo");
		m_permChoicesAddedTable = Utils.makeHashtable(restoreState.get("permChoicesAddedTable"));
		m_permChoices = Utils.makeVector(restoreState.get("permChoices"));
		m_isWhittleMode = (Boolean)restoreState.get("isWhittleMode");
		m_isEitherOr = (Boolean)restoreState.get("isEitherOr");
		m_iEitherOrItem = (Integer)restoreState.get("eitherOrItem");
		m_allowAdd = (Boolean)restoreState.get("allowAdd");
		m_mandatoryValuesList = Utils.makeVector(restoreState.get("mandatoryValuesList"));
		
		if(m_dataSet != null) {
			if(restoreState.containsKey("dataSetDefaultKey"))
				m_dataSet.setDefaultKey((String)restoreState.get("dataSetDefaultKey"));
			if(restoreState.containsKey("dataSetCommandList"))
				m_dataSet.setCommandList(Utils.makeVector(restoreState.get("dataSetCommandList")));
			if(restoreState.containsKey("dataSetFilterList"))
				m_dataSet.setFilterList(Utils.makeVector(restoreState.get("dataSetFilterList")));
			// The data-set keys and lists are restored before populateList, so the list is rebuilt
			// from the restored current key.
			if(restoreState.containsKey("dataSetCurrentKey"))
				m_dataSet.setCurrentKey(m_form.getApplication(),(String)restoreState.get("dataSetCurrentKey"));
			populateList();
			// The selections are applied after populateList, so they land on the newly set-up
			// spinner.
			if(m_spinner != null) {
				boolean[] bSelected = (boolean[])restoreState.get("currentSelections");
				if(bSelected != null) m_spinner.setSelected(bSelected);
			}
		}
	}


}
