/*
 * Builds and manages the Android views for one group of a form's fields. launchForm picks one of
 * three layouts, depending on whether the form is a container, a single page or a paged form. For
 * a container form, it builds a collapsible header section holding the form's plain fields, plus a
 * spinner and button that load a chosen contained form into an inner panel; setMode then takes
 * over the activity's back and next buttons to move that contained form through verify and submit.
 * saveState and restoreState copy each field's value, master list key and repeating sequence data
 * to and from a Bundle, under keys built from template id and field id. exitForm drops every view
 * reference, so launchForm must run again before focus, getView or setMode use the layouts.
 */
package com.lorvafen.airmobility.client.android.field;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.ui.ToggleScrollView;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.field.AirMobilityFieldGroup;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.AirMobilityFormCommands;
import com.lorvafen.airmobility.client.form.RepeatingSequenceItem;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

/**
 * Every field and group this class touches is cast to the Android subtypes, so a form mixing in
 * other field or group types throws ClassCastException.
 */
public class AndroidAirMobilityFieldGroup extends AirMobilityFieldGroup
{
	// scroll view
	private ScrollView m_scrollView;
	// expandable list view
	private ExpandableListView m_expListView;
	// layout
	private LinearLayout m_layout;
	// collapsible layout
	private LinearLayout m_collapsibleLayout;
	// main layout
	private View m_view;
	// spinner
	private Spinner m_addFormSpinner;
	// contained form outer layout
	private LinearLayout m_containedFormLayout;
	// contained form inner layout
	private LinearLayout m_containedFormInnerLayout;
	// is standalone group
	private boolean m_isStandAlone = false;
	// names of contained forms
	private List<String> m_containedFormNameList = new ArrayList<String>();
	// ids of contained forms
	private List<String> m_containedFormIdList = new ArrayList<String>();
	// current contained form
	private AndroidAirMobilityForm m_currentContainedForm;
	// main form
	private AndroidAirMobilityForm m_androidForm;
	// mode
	public static int HEADER_MODE = 0;
	/**
	 * setMode has branches only for HEADER_MODE and FORM_MODE; any other value, FORM_VERIFY_MODE
	 * included, leaves the views and buttons as they are.
	 */
	public static int FORM_MODE = 1;
	public static int FORM_VERIFY_MODE = 2;

	/**
	 * The form is kept a second time as AndroidAirMobilityForm for context, activity and layout
	 * access; a form of any other type makes this cast throw.
	 */
	public AndroidAirMobilityFieldGroup(AirMobilityForm form, long formId,
			long templateId, int groupId)
	{
		super(form, formId, templateId, groupId);
		m_androidForm = (AndroidAirMobilityForm) form;
	}

	/**
	 * launchForm reads this in its paged branch to choose a bare am_group layout over a scrolling
	 * stacked layout.
	 */
	public boolean isStandAlone()
	{
		return (m_isStandAlone);
	}

	@Override
	public void initializeGroup()
	{
		// Reset to false, so launchForm's paged branch wraps this group's fields in the scrolling
		// am_stacked_group layout.
		m_isStandAlone = false;
	}

	@Override
	public void postInitialize()
	{
		// generate field views
		for (int i = 0; i < size(); i++)
		{
			// The returned view is discarded here; getView is called for every field before the
			// base postInitialize runs.
			AndroidAirMobilityField field = (AndroidAirMobilityField) getField(i);

			field.getView();
		}

		// run base class
		super.postInitialize();
	}

	@Override
	protected void populateChildGroup()
	{
	}

	/**
	 * Keys follow "<prefix><templateId>_<fieldId>", e.g. template 12 and field 3 give
	 * "field_value_12_3", and restoreState rebuilds the same strings, so both methods must change
	 * together.
	 */
	public void saveState(Bundle state)
	{
		for (int i = 0; i < this.size(); i++)
		{
			AirMobilityField field = this.getField(i);

			final String value = field.getSaveValue();

			// A null save value writes no key, and restoreState then reads null and leaves the
			// field as its own restoreState set it.
			if (value != null)
			{
				state.putString(
						"field_value_" + field.getTemplateId() + "_"
								+ field.getId(), value);
			}

			final String key = field.getCurrentMasterListKey();

			// An empty or null master list key is not stored, so restoring never replaces a key
			// with an empty one.
			if (!StringUtils.isEmpty(key))
			{
				state.putString(
						"field_master_list_key_" + field.getTemplateId() + "_"
								+ field.getId(), key);
			}

			// save off repeating sequence data
			if (field.getRepeatingSequence() != null)
			{
				// Plain HashMap and ArrayList are used because the whole structure goes through
				// putSerializable, so everything placed in it must be serializable.
				HashMap<String, Object> repeatingSequenceData = new HashMap<String, Object>();
				List<HashMap<String, Object>> repeatingSequenceDataList = new ArrayList<HashMap<String, Object>>();

				// The item table's values are copied in its own iteration order; restoreState puts
				// items back by item id, so that order does not matter.
				for (RepeatingSequenceItem rsi : (Collection<RepeatingSequenceItem>) field
						.getRepeatingSequence().getItemTable().values())
				{
					HashMap<String, Object> itemData = new HashMap<String, Object>();

					// Each item is flattened to four entries whose names restoreState reads back:
					// "itemId", "command", "referenceId" and "valuesMap".
					itemData.put("itemId", rsi.getItemId());
					itemData.put("command", rsi.getCommand());
					itemData.put("referenceId", rsi.getReferenceId());
					itemData.put("valuesMap", rsi.getValuesMap());

					repeatingSequenceDataList.add(itemData);
				}

				repeatingSequenceData.put("itemList",
						(List<HashMap<String, Object>>) repeatingSequenceDataList);
				repeatingSequenceData.put("noteTable", field
						.getRepeatingSequence().getNoteTable());
				// The item id counters are boxed to Integer for the map; restoreState casts them
				// back with the same type.
				repeatingSequenceData.put(
						"currentItemId",
						(Integer) field.getRepeatingSequence()
								.getCurrentItemId());
				repeatingSequenceData.put("maxItemId", (Integer) field
						.getRepeatingSequence().getMaxItemId());
				repeatingSequenceData.put("editMode", (String) field
						.getRepeatingSequence().getEditMode());
				repeatingSequenceData.put("referenceId",
						(String) field.getRepeatingSequence().getReferenceId());
				repeatingSequenceData.put("keyValue", (String) field
						.getRepeatingSequence().getKeyValue());

				// Stored under a key such as "field_rs_data_12_3" for template 12 and field 3.
				state.putSerializable(
						"field_rs_data_" + field.getTemplateId() + "_"
								+ field.getId(), repeatingSequenceData);
			}

			((AndroidAirMobilityField) this.getField(i)).saveState(state);
		}
	}

	/**
	 * The steps run in a fixed order: repeating sequence first, then the field's own restoreState,
	 * then the master list key, then the saved value, so later steps overwrite what earlier ones
	 * set.
	 */
	public void restoreState(Bundle state)
	{
		for (int i = 0; i < this.size(); i++)
		{
			AirMobilityField field = this.getField(i);

			// restore repeating sequence data
			if (field.getRepeatingSequence() != null)
			{
				HashMap<String, Object> repeatingSequenceData = null;

				// A failed read or a wrong type is reported silently to ACRA and leaves the data
				// null, so that field's repeating sequence is not touched.
				try
				{
					repeatingSequenceData = (HashMap<String, Object>) state
							.getSerializable("field_rs_data_"
									+ field.getTemplateId() + "_"
									+ field.getId());
				}
				catch (Throwable e)
				{
					ACRA.getErrorReporter().handleSilentException(e);
				}

				if (repeatingSequenceData != null)
				{
					// restore items
					List<HashMap<String, Object>> repeatingSequenceDataList = (List<HashMap<String, Object>>) repeatingSequenceData
							.get("itemList");
					
					// Items are put into the existing item table without clearing it, so a
					// restored item replaces an entry with the same id and other entries stay.
					if (repeatingSequenceDataList != null)
					{
						for (int j = 0; j < repeatingSequenceDataList.size(); j++)
						{
							HashMap<String, Object> itemData = repeatingSequenceDataList.get(j);
							
							// Each item is rebuilt with the field's current sequence as its
							// parent, from the id and command strings saved by saveState.
							RepeatingSequenceItem rsi = new RepeatingSequenceItem(field.getRepeatingSequence(), (String) itemData.get("itemId"), (String) itemData.get("command"));
	
							rsi.setReferenceId((String) itemData.get("referenceId"));
							rsi.setValuesMap(Utils.makeHashtable(itemData.
									get("valuesMap")));
							field.getRepeatingSequence().getItemTable()
							.put(rsi.getItemId(), rsi);
						}
					}

					// The note table and valuesMap go through Utils.makeHashtable before they are
					// set, rather than being set straight from the deserialized objects.
					field.getRepeatingSequence().setNoteTable(
							Utils.makeHashtable(repeatingSequenceData
									.get("noteTable")));

					field.getRepeatingSequence().setCurrentItemId(
							(Integer) repeatingSequenceData.get("currentItemId"));
					field.getRepeatingSequence().setMaxItemId(
							(Integer) repeatingSequenceData.get("maxItemId"));
					field.getRepeatingSequence().setEditMode(
							(String) repeatingSequenceData.get("editMode"));
					field.getRepeatingSequence().setReferenceId(
							(String) repeatingSequenceData.get("referenceId"));
					field.getRepeatingSequence().setKeyValue(
							(String) repeatingSequenceData.get("keyValue"));
					
				}
			}

			((AndroidAirMobilityField) getField(i)).restoreState(state);

			// Read after the field's own restoreState, and applied only when not empty, so a
			// missing key keeps whatever the field already holds.
			final String key = state.getString("field_master_list_key_"
					+ field.getTemplateId() + "_" + field.getId());

			if (!StringUtils.isEmpty(key))
			{
				field.setCurrentMasterListKey(key);
			}

			final String value = state.getString("field_value_"
					+ field.getTemplateId() + "_" + field.getId());

			// A null value means none was saved, so the field keeps what its own restoreState set.
			// Otherwise the data update runs first, so it cannot overwrite the restored value, and
			// the hide check runs last, so it sees that value.
			if (value != null)
			{
				field.updateForChangedData();
				field.setValue(value);
				field.checkForHide();
			}
		}
	}

	/**
	 * Needs m_layout from launchForm; after exitForm it is null.
	 */
	public void focus()
	{
		m_layout.requestFocus();
	}

	public View getView()
	{
		return m_view;
	}

	/**
	 * The container and non-master-list single page branches build their views only while m_view
	 * is null, so they are reused across launches until exitForm clears them; the master list and
	 * paged branches inflate fresh layouts every time.
	 */
	@Override
	public void launchForm()
	{
		// call base
		super.launchForm();

		// create layout
		LayoutInflater inflater = (LayoutInflater) m_androidForm.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Container branch: the header section gathers fields from every group of the form, not
		// only this group.
		if (m_androidForm.isContainer())
		{
			// set group title
			setGroupTitle(m_form.getTitle());

			// generate layout if it needs to be set
			if (m_view == null)
			{
				m_scrollView = (ScrollView) inflater.inflate(
						R.layout.am_collapsible_form, null);

				// get the main layout
				m_layout = (LinearLayout) m_scrollView
						.findViewById(R.id.am_collapsible_form_layout);

				// set the field view
				m_view = m_scrollView;

				// get collapsible layout
				m_collapsibleLayout = (LinearLayout) m_layout
						.findViewById(R.id.header_form_layout);

				// get contained form layout
				m_containedFormLayout = (LinearLayout) m_layout
						.findViewById(R.id.contained_form_outer_layout);

				// get contained form inner layout
				m_containedFormInnerLayout = (LinearLayout) m_layout
						.findViewById(R.id.contained_form_inner_layout);

				// get expandable list view
				m_expListView = (ExpandableListView) m_layout
						.findViewById(R.id.expandable_list_view);

				// With no divider, the single header row and its zero-height child draw as one
				// block.
				m_expListView.setDivider(null);
				m_expListView.setDividerHeight(0);

				// Returning false leaves the click unhandled, so ExpandableListView applies its
				// default expand or collapse on a header tap, which fires the listeners below.
				m_expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
				{
					@Override
					public boolean onGroupClick(ExpandableListView list,
							View item, int index, long id)
					{
						return (false);
					}
				});

				// Collapsing hides the header fields and stops scrolling; the cast requires the
				// root of am_collapsible_form to be a ToggleScrollView.
				m_expListView
						.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
						{
							@Override
							public void onGroupCollapse(int index)
							{
								if (m_collapsibleLayout != null)
								{
									m_collapsibleLayout
											.setVisibility(View.GONE);
								}

								// disable scroll
								((ToggleScrollView) m_scrollView).disable();
							}
						});

				m_expListView
						.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
						{
							@Override
							public void onGroupExpand(int index)
							{
								// expand the collapsible layout
								if (m_collapsibleLayout != null)
								{
									m_collapsibleLayout
											.setVisibility(View.VISIBLE);
								}

								// enable scroll
								((ToggleScrollView) m_scrollView).enable();
							}
						});

				// One group with one empty child: the list serves only as a tappable header that
				// toggles m_collapsibleLayout, which sits outside the list.
				m_expListView.setAdapter(new BaseExpandableListAdapter()
				{
					@Override
					public boolean hasStableIds()
					{
						return (true);
					}

					@Override
					public boolean isChildSelectable(int groupPosition,
							int childPosition)
					{
						return (true);
					}

					@Override
					public int getChildrenCount(int groupPosition)
					{
						return (1);
					}

					@Override
					public int getGroupCount()
					{
						return (1);
					}

					@Override
					public long getChildId(int groupPosition, int childPosition)
					{
						return (childPosition);
					}

					@Override
					public long getGroupId(int groupPosition)
					{
						return (groupPosition);
					}

					@Override
					public Object getChild(int groupPosition, int childPosition)
					{
						return ("");
					}

					@Override
					public Object getGroup(int groupPosition)
					{
						return ("");
					}

					@Override
					public View getChildView(int groupPosition,
							int childPosition, boolean isLastChild,
							View convertView, ViewGroup parent)
					{
						// A recycled view is reused only if it is the TextView with id text1 from
						// simple_expandable_list_item_1; anything else is replaced by a fresh
						// inflate.
						if (convertView == null
								|| (!(convertView instanceof TextView))
								|| convertView.getId() != android.R.id.text1)
						{
							convertView = ((AndroidAirMobilityForm) m_form)
									.getLayoutInflater().inflate(
											android.R.layout.simple_expandable_list_item_1,
											parent, false);
						}

						// Set text for the child.
						TextView textView = (TextView) convertView;
						textView.setText("");
						convertView.setFocusable(false);
						// Height 0 keeps the only child row invisible while it is expanded.
						textView.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT, 0));
						return convertView;
					}

					@Override
					public View getGroupView(int groupPosition,
							boolean isExpanded, View convertView,
							ViewGroup parent)
					{
						LinearLayout titleLayout;

						if (convertView != null
								&& (convertView instanceof LinearLayout))
						{
							titleLayout = (LinearLayout) convertView;
						}
						else
						{
							// The header always shows the location_information string; the form
							// title set through setGroupTitle is not used here.
							titleLayout = (LinearLayout) ((AndroidAirMobilityForm) m_form)
									.getLayoutInflater().inflate(
											R.layout.am_collapsible_form_header,
											parent, false);
						}

						// set title
						TextView titleTextView = (TextView) titleLayout
								.findViewById(R.id.am_collapsible_form_header_text);

						// Set our title
						titleTextView
								.setText(R.string.location_information);

						return (titleLayout);
					}
				});

				// make sure the list is expanded by default
				m_expListView.expandGroup(0);

				// init list of contained forms
				m_containedFormIdList.clear();
				// The id and name lists stay index-aligned: spinner position i names the form
				// whose id is at index i. Both are cleared before each build.
				m_containedFormNameList.clear();

				String containedForms = m_form
						.getAttribute("containedForms");

				// parse the list of contained forms
				if (!StringUtils.isEmpty(containedForms))
				{
					// The attribute is "~"-separated entries of "id|name", e.g. "7|Alpha~8|Beta"
					// gives ids [7, 8] and names [Alpha, Beta]; each entry needs a "|" so that
					// index 1 exists.
					String[] cf = containedForms.split("~");

					for (int i = 0; i < cf.length; i++)
					{
						String[] cfa = cf[i].split("\\|");

						m_containedFormIdList.add(cfa[0]);
						m_containedFormNameList.add(cfa[1]);
					}
				}

				// prepare list adapter for spinner
				m_addFormSpinner = (Spinner) m_layout
						.findViewById(R.id.add_form_spinner);

				// The adapter is backed by m_containedFormNameList itself, so the spinner shows
				// the names parsed just above.
				ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
						((AndroidAirMobilityForm) m_form).getContext(),
						android.R.layout.simple_spinner_item,
						m_containedFormNameList);

				spinnerAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				m_addFormSpinner.setAdapter(spinnerAdapter);

				// prepare add form button
				Button addFormButton = (Button) m_layout
						.findViewById(R.id.add_form_button);

				// Loads the selected contained form, fills the inner panel with its plain fields
				// and switches to FORM_MODE; each earlier step that fails or finds nothing returns
				// without changing the view.
				addFormButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						AndroidAirMobilityForm containedForm = null;

						// nothing selected (e.g. no contained forms)
						int position = m_addFormSpinner
								.getSelectedItemPosition();

						// getSelectedItemPosition gives -1 when nothing is selected, e.g. with an
						// empty list, and the upper bound keeps the id lookup in range.
						if (position < 0
								|| position >= m_containedFormIdList.size())
						{
							return;
						}

						// get xml data for contained form from spinner
						String formId = m_containedFormIdList.get(position);

						// The contained form's XML comes from the main form's table, keyed by the
						// id string; a missing or empty entry makes the click do nothing.
						String containedFormXml = (String) m_form
								.getContainedFormTable().get(formId);

						// populate the form
						if (!StringUtils.isEmpty(containedFormXml))
						{
							try
							{
								// create the form
								containedForm = (AndroidAirMobilityForm) AirMobilityForm
										.getFormFromXml(
												m_form.getApplication(),
												LongUtils.tryParseLong(formId,
														0L), containedFormXml,
												m_androidForm.getActivity());
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

							if (containedForm != null)
							{
								// set the activity
								containedForm.setActivity(m_androidForm
										.getActivity());

								// initialize the form
								containedForm.reset();

								// get title text view
								TextView titleTextView = (TextView) m_layout
										.findViewById(R.id.contained_form_title_text);

								// set text
								titleTextView.setText(containedForm.getTitle());

								// set the current contained form
								m_currentContainedForm = containedForm;

								// populate contained form
								m_containedFormInnerLayout.removeAllViews();

								// create and add field views
								for (int i = 0; i < containedForm
										.getNumberOfGroups(); i++)
								{
									AndroidAirMobilityFieldGroup group = (AndroidAirMobilityFieldGroup) containedForm
											.getGroup(i);

									// Groups with a repeating sequence are skipped; hidden fields
									// are still added, with visibility GONE, so the layout keeps
									// the fields' order.
									if (group.getRepeatingSequence() == null)
									{
										for (int j = 0; j < group.size(); j++)
										{
											AirMobilityField field = group
													.getField(j);

											View fieldView = ((AndroidAirMobilityField) field)
													.getView();

											if (field.isHidden())
												fieldView
														.setVisibility(View.GONE);

											m_containedFormInnerLayout
													.addView(fieldView);
										}
									}
								}

								// Runs only after the panel is filled, so FORM_MODE shows a
								// complete contained form.
								setMode(FORM_MODE);
							}
						}
					}
				});

				// add all fields in one go

				for (int i = 0; i < m_androidForm.getNumberOfGroups(); i++)
				{
					// Walks every group of the main form, so the header section shows the whole
					// form's plain fields inside this one group's view.
					AndroidAirMobilityFieldGroup group = (AndroidAirMobilityFieldGroup) m_androidForm
							.getGroup(i);

					if (group.getRepeatingSequence() == null)
					{
						for (int j = 0; j < group.size(); j++)
						{
							AirMobilityField field = group.getField(j);

							View fieldView = ((AndroidAirMobilityField) field)
									.getView();

							if (field.isHidden())
								fieldView.setVisibility(View.GONE);

							m_collapsibleLayout.addView(fieldView);
						}
					}

				}
			}
		}
		else if (m_androidForm.isSinglePage())
		{
			// Single page branch: getField(0) requires a non-empty group. A master list top field
			// gets its own small layout; otherwise every non-master-list field of every group is
			// stacked in one scroll view.
			AirMobilityField topField = getField(0);

			if (topField.isMasterList())
			{
				// get the main layout
				m_layout = (LinearLayout) inflater.inflate(R.layout.am_group,
						null);

				// Only the master list field goes into this layout; the stacked branch below
				// leaves master list fields out.
				m_layout.addView(((AndroidAirMobilityField) topField).getView());

				// set the field view
				m_view = m_layout;
			}
			else
			{
				// set group title
				setGroupTitle(m_form.getTitle());

				// generate layout if it needs to be set
				if (m_view == null)
				{
					// generate layout
					m_scrollView = (ScrollView) inflater.inflate(
							R.layout.am_stacked_group, null);

					// set the field view
					m_view = m_scrollView;

					// set the layout
					m_layout = (LinearLayout) m_scrollView
							.findViewById(R.id.am_stacked_group_linear_layout);

					// add all fields in one go
					for (int i = 0; i < m_androidForm.getNumberOfGroups(); i++)
					{
						AndroidAirMobilityFieldGroup group = (AndroidAirMobilityFieldGroup) m_androidForm
								.getGroup(i);

						if (group.getRepeatingSequence() == null)
						{
							for (int j = 0; j < group.size(); j++)
							{
								AirMobilityField field = group.getField(j);

								if (!field.isMasterList())
								{
									View fieldView = ((AndroidAirMobilityField) field)
											.getView();

									if (field.isHidden())
										fieldView.setVisibility(View.GONE);

									m_layout.addView(fieldView);
								}
							}
						}
					}

					// update fields
					m_androidForm.updateAllFields(null);
				}
			}
		}
		else
		{
			// Paged branch: shows only this group's own fields, in a layout inflated fresh on
			// every launch.
			if (m_isStandAlone)
			{
				// generate layout
				m_layout = (LinearLayout) inflater.inflate(R.layout.am_group,
						null);

				// set the field view
				m_view = m_layout;
			}
			else
			{
				// generate layout
				m_scrollView = (ScrollView) inflater.inflate(
						R.layout.am_stacked_group, null);

				// set the field view
				m_view = m_scrollView;

				// set the layout
				m_layout = (LinearLayout) m_scrollView
						.findViewById(R.id.am_stacked_group_linear_layout);
			}

			for (int i = 0; i < size(); i++)
			{
				View fieldView = ((AndroidAirMobilityField) getField(i))
						.getView();

				// Fields without a view are skipped.
				if (fieldView != null)
				{
					if (getField(i).isHidden())
						fieldView.setVisibility(View.GONE);

					// addView throws IllegalStateException when the view already has a parent; the
					// error is reported and the loop stops, so the remaining fields are left out.
					try
					{
						m_layout.addView(fieldView);
					}
					catch (Exception e)
					{
						ACRA.getErrorReporter().handleSilentException(e);
						break;
					}
				}
			}
		}

		// scroll to top of view
		if (m_view instanceof ScrollView)
			m_view.scrollTo(0, 0);

	}

	/**
	 * Removing the child views detaches the field views from these layouts, so a later launchForm
	 * can add the same views to new parents without addView throwing.
	 */
	@Override
	public void exitForm()
	{
		// clear references
		if (m_collapsibleLayout != null)
			m_collapsibleLayout.removeAllViews();

		if (m_layout != null)
			m_layout.removeAllViews();

		if (m_scrollView != null)
			m_scrollView.removeAllViews();

		// Every view field is nulled after the views are removed and before the base exitForm
		// runs; launchForm must rebuild them before setMode or focus is used again.
		m_collapsibleLayout = null;
		m_containedFormInnerLayout = null;
		m_containedFormLayout = null;
		m_addFormSpinner = null;
		m_expListView = null;
		m_layout = null;
		m_scrollView = null;
		m_view = null;

		super.exitForm();
	}

	@Override
	public void reset()
	{
	}

	/**
	 * After the base update, the activity's back and next buttons are refreshed to match the
	 * changed data.
	 */
	@Override
	public void updateForChangedData()
	{
		super.updateForChangedData();

		// update the back/forward buttons
		m_androidForm.getActivity().setBackNextButtons();
	}

	@Override
	public void showInfo()
	{
	}

	/**
	 * Both modes need the views from the container branch of launchForm: m_layout,
	 * m_containedFormLayout and, in FORM_MODE, m_expListView.
	 */
	public void setMode(int mode)
	{
		if (mode == HEADER_MODE)
		{
			// show the add form panel
			m_layout.findViewById(R.id.add_form_control_layout).setVisibility(
					View.VISIBLE);

			// Dropping the contained form makes any verify button callback still held by the
			// activity do nothing.
			m_currentContainedForm = null;

			// hide the contained form panel
			m_containedFormLayout.setVisibility(View.GONE);

			// HEADER_MODE does not expand the header again; the user reopens it by tapping the
			// header row.
			m_androidForm.getActivity().setBackNextButtons();
		}
		else if (mode == FORM_MODE)
		{
			// hide the add form panel
			m_layout.findViewById(R.id.add_form_control_layout).setVisibility(
					View.GONE);

			// show the contained form panel
			m_containedFormLayout.setVisibility(View.VISIBLE);

			// While a contained form is open, back is labelled exit and returns to HEADER_MODE.
			m_androidForm.getActivity().hijackBackButton(
					CustomApplication.getAppContext().getString(R.string.exit),
					new Runnable()
					{
						@Override
						public void run()
						{
							// return to header layout
							setMode(HEADER_MODE);
						}
					});

			// Collapsing fires onGroupCollapse, which hides the header fields and disables
			// scrolling of the outer ToggleScrollView.
			m_expListView.collapseGroup(0);

			// Next is labelled verify; the verify step then replaces both buttons, so the flow is
			// header, form, verify, then submit.
			m_androidForm.getActivity().hijackNextButton(
					CustomApplication.getAppContext().getString(
							R.string.verify),
					new Runnable()
					{
						@Override
						public void run()
						{
							// make sure we have a contained form
							if (m_currentContainedForm != null)
							{
								m_currentContainedForm
										.executeCommand(AirMobilityFormCommands.FORM_COMMAND_VERIFY);

								// After verify, back no longer returns to HEADER_MODE; it calls
								// displayGroup(0) on the main form.
								m_androidForm.getActivity().hijackBackButton(
										CustomApplication.getAppContext()
												.getString(R.string.back),
										new Runnable()
										{
											@Override
											public void run()
											{
												// display the first group
												m_androidForm.displayGroup(0);
											}
										});

								// Submit sends the contained form's own record, through its
								// verifyDataSubmission and the outbox.
								m_androidForm.getActivity().hijackNextButton(
										CustomApplication.getAppContext()
												.getString(R.string.submit),
										new Runnable()
										{
											@Override
											public void run()
											{
												m_currentContainedForm
														.executeCommand(AirMobilityFormCommands.FORM_COMMAND_SUBMIT);
											}
										});
							}
						}
					});
		}
	}
}
