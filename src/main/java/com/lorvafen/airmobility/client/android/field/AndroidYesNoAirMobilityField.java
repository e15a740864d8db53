/*
 * Shows a yes/no form field either as a stacked spinner inside a control container or as a
 * single-choice list. The view is built lazily by getView and dropped by exitForm, so the next
 * getView builds a fresh one. getValue and setValue map between the two-entry label array and
 * whichever widget exists, checking the list first and the spinner second. A selection change in
 * either widget calls the form's updateAllFields with this field. launchForm builds the view and
 * then applies the default.
 */
package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.ui.SingleSelectSpinner;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.YesNoAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

public class AndroidYesNoAirMobilityField
       extends YesNoAirMobilityField
    implements AndroidAirMobilityField
{
	/**
	 * Labels are read once, when the class loads. Index 0 is the yes label and index 1 the no
	 * label, and every index used in getValue and setValue depends on this order.
	 */
	private static final String   m_saYesNo[]     = { CustomApplication.getAppContext().getString(R.string.yes), CustomApplication.getAppContext().getString(R.string.no) };
	private              View     m_layout        = null;
	private              ListView m_listView      = null;
	private 	         String   m_sValue         = null;
	protected            SingleSelectSpinner m_spinner = null;

	public AndroidYesNoAirMobilityField (long p_id, long p_formId, String p_sPrompt, 
	                                     boolean p_isStacked, String p_sDefaultValue)
	{
		super (p_id, p_formId, p_sPrompt, p_isStacked, p_sDefaultValue);
	}

	@Override
	public synchronized View getView ()
	{
		// The layout is built only once per form session; exitForm clears m_layout so a later call
		// rebuilds it. The method is synchronized so that two callers cannot each build a layout.
		if (m_layout == null)
		{
			if (m_isStacked)
			{
				AmControlContainer wrapper = (AmControlContainer)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate (R.layout.am_control_container, null);
				m_layout = wrapper;
			
				// Tablets get a different stacked layout, but both layouts must contain the
				// am_stacked_list_spinner and label ids looked up below.
				int viewId = AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm)m_form).getContext()) ? 
				             R.layout.am_tablet_stacked_list : R.layout.am_stacked_list;
			
				((AmControlContainer)m_layout).setInnerView (((AndroidAirMobilityForm)m_form).getLayoutInflater(), viewId);
				m_spinner = (SingleSelectSpinner)m_layout.findViewById(R.id.am_stacked_list_spinner);

				TextView text = (TextView)m_layout.findViewById(R.id.label);
				text.setText(Utils.configurePrompt(m_sPrompt));
			
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(((AndroidAirMobilityForm)m_form).getContext(),
			        							                            android.R.layout.simple_list_item_single_choice,
				        													m_saYesNo);
				// The spinner passes back the chosen label string. That string goes through
				// setValue's yes/true or no/false matching before the other fields are refreshed.
				m_spinner.setAdapter(adapter, 
							 new SingleSelectSpinner.SingleSelectSpinnerListener() 
						     {
							    @Override
								public void onItemSelected (int id, String value)
								{
									setValue (value);
									((AndroidAirMobilityForm)m_form).updateAllFields(AndroidYesNoAirMobilityField.this);
								}
						     });

			}
			else
			{
				final AndroidYesNoAirMobilityField field = this;
				m_listView = (ListView)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate (R.layout.am_yes_no, null);
				m_layout = m_listView;

				m_listView.setItemsCanFocus (false );
				m_listView.setChoiceMode (ListView.CHOICE_MODE_SINGLE);
                  
				// A new selection only refreshes the other fields. When nothing is selected, the
				// default is restored first so getValue has something to report.
				m_listView.setOnItemSelectedListener 
				   (new AdapterView.OnItemSelectedListener()
					{
						public void onItemSelected (AdapterView<?> parent, View view, int pos, long id) 
						{
							((AndroidAirMobilityForm)m_form).updateAllFields(field);
						}

						public void onNothingSelected (AdapterView<?> parent) 
						{
							setValueToDefault();
							((AndroidAirMobilityForm)m_form).updateAllFields(field);
						}
					});
           
				m_listView.setAdapter (new ArrayAdapter<String>(((AndroidAirMobilityForm)m_form).getContext(),
				    												android.R.layout.simple_list_item_checked, 
				    												m_saYesNo));
			}

			// setValue in this class acts only once m_listView or m_spinner is set, so the default
			// is applied after the widgets are built.
			setValueToDefault();
		}
		return m_layout;
	}

	@Override
	public void enterField()
	{
		super.enterField();
		
		// If the list exists but has no checked row (position below 0), the default is re-applied
		// on entry.
		if ((m_listView != null) && (m_listView.getCheckedItemPosition() < 0))
		{
			setValueToDefault();
		}
	}

	@Override
	public void exitField()
	{
		super.exitField();
	}

	@Override
	public void exitForm()
	{
		super.exitForm();

		// Clearing these references makes getValue return "" until getView runs again, and forces
		// a rebuild on the next launch.
		m_layout = null;
		m_listView = null;
		m_spinner = null;
	}

	@Override
	public String getValue ()
	{
		// On the list path, the checked row is tried first, then the selected row. If both are -1
		// and the default type is "specificValue", the default decides the row: yes/true gives 0,
		// anything else gives 1. A remaining -1 becomes 0. For example, with nothing checked and
		// default "No", the index is 1 and the no label is returned; with no default, the index is
		// 0 and the yes label is returned. The spinner path returns "" while its index is
		// negative, and so does having neither widget.
		String sValue = "";
		int iSelected = -1;
		
		if (m_listView != null)
		{
			iSelected = m_listView.getCheckedItemPosition();
			if (iSelected == -1)
				iSelected = m_listView.getSelectedItemPosition();
			
			if ((iSelected == -1) && !StringUtils.isEmpty(m_sDefaultValue) && !StringUtils.isEmpty(m_sDefaultType) && m_sDefaultType.equals("specificValue"))
			{
				if (m_sDefaultValue.trim().equalsIgnoreCase("yes") || m_sDefaultValue.trim().equalsIgnoreCase("true"))
					iSelected = 0;
				else
					iSelected = 1;
			}
			
			iSelected = (iSelected == -1) ? 0 : iSelected;
			
			sValue = m_saYesNo[iSelected];
		}
		else if (m_spinner != null)
		{
			if (m_spinner.m_iSelectedItem >= 0)
			{
				sValue = m_saYesNo[m_spinner.m_iSelectedItem];
			}
		}

		return sValue;
	}

	@Override
	public String getUnselectedValue ()
	{
		// The opposite value is returned only for the exact strings "Yes" and "No"; any other
		// value, including "", gives null.
		String sValue = getValue();
		if (sValue.equals("Yes"))
		{
			return "No";
		}
		else if (sValue.equals("No"))
		{
			return "Yes";
		}
		return null;
	}

	@Override
	public void launchForm()
	{
		super.launchForm();
		// getView is called before the default is applied so that setValue has a widget to act on.
		getView();
		setValueToDefault();

	}

	/**
	 * Nothing is read from the bundle; launchForm re-applies the default instead.
	 */
	@Override
	public void restoreState (Bundle p_bundle)
	{		
	}

	@Override
	public void saveState (Bundle p_bundle)
	{		
	}

	@Override
	public void setValue(String p_sValue)
	{
		if (m_listView != null)
		{
			// On the list, null and any string other than yes/true (case-insensitive) select row
			// 1. Both setSelection and setItemChecked are called so that getValue, which reads the
			// checked position first, sees the change.
			int iSelection = ((p_sValue != null) && (p_sValue.equalsIgnoreCase("yes") ||
					 								 p_sValue.equalsIgnoreCase("true"))) ? 0 : 1;
			m_listView.setSelection(iSelection);
			m_listView.setItemChecked(iSelection, true);
		}
		else if (m_spinner != null)
		{
			// On the spinner, only yes/true or no/false change the selection. Null or any other
			// string leaves the spinner as it was.
			int iSelection =  -1;
			if ((p_sValue != null) && (p_sValue.equalsIgnoreCase("yes") ||
					 								 p_sValue.equalsIgnoreCase("true")))
			{
				iSelection = 0;
				m_spinner.setSelectedItem(iSelection);
			}
			if ((p_sValue != null) && (p_sValue.equalsIgnoreCase("no") ||
					 								 p_sValue.equalsIgnoreCase("false")))
			{
				iSelection = 1;
				m_spinner.setSelectedItem(iSelection);
			}
		}
	}
}
