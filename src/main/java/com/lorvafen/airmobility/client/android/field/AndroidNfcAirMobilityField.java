/*
 * Shows an NFC form field: a read button starts ReadNfcActivity for a result, and
 * processTagContent later turns the parsed records stored on the application into the field value
 * and a list of tag views. doRead records this field on the activity as the current NFC field
 * before starting the read, and exitForm clears it along with the view references. getView builds
 * the layout once and wires the read and clear buttons. reportSuccessfulRead and reportFailedRead
 * update the status text, and the failure path also offers a new read from an error dialog.
 */
package com.lorvafen.airmobility.client.android.field;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.activity.ReadNfcActivity;
import com.lorvafen.airmobility.client.android.nfc.ParsedNdefRecord;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.NfcAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AndroidNfcAirMobilityField
extends NfcAirMobilityField
implements 	AndroidAirMobilityField
{
	protected View m_layout;
	protected TextView m_nfcValueView;
	protected TextView m_tagInfoLabelView;
	protected LinearLayout m_tagListLayout;
	protected View m_tagInfoContainer;
	
	
	/******************************************************
	 * 
	 * 	Construction
	 * 
	 ******************************************************/
	
	public AndroidNfcAirMobilityField(
		long lId,
		long lFormId,
		String sFieldName,
		boolean bRequired
		)
	{//ctor
		super(lId, lFormId, sFieldName, bRequired);
	}//ctor
	
	
	
	
	
	/******************************************************
	*
	*	AndroidNfcAirMobilityField
	*		specific (vs  Android-interface-specific) stuff
	*
	******************************************************/
	
	public void processTagContent()
	{//processTagContent
		// Takes the parsed records stored on the application and clears them there so they are
		// handled once; a list is expected to be present. Records are tried in order until one
		// gives a non-empty value, which becomes both the shown text and the field value, and
		// every record contributes a view indexed 0, 1, 2 and so on.
		List<View> listViewsToAdd = new ArrayList<View>();
		List<ParsedNdefRecord> records = ((AndroidAirMobilityApplication)m_form.getApplication()).getParsedNdefRecordList();
		((AndroidAirMobilityApplication)m_form.getApplication()).setParsedNdefRecordList(null);
		int i = 0;
		String sRead = null;
		for (ParsedNdefRecord record : records) {
			if (StringUtils.isEmpty(sRead))
			{//if
				sRead = record.getValue();
				m_nfcValueView.setText(sRead);
				setValue(sRead);
			}//if
			
			AndroidAirMobilityForm form = (AndroidAirMobilityForm)m_form;
			
			listViewsToAdd.add(
								record.getView(
									form.getActivity(),
									form.getActivity().getLayoutInflater(),
									m_tagListLayout,
									i++)
								);
		}
		
		// An empty record list leaves the earlier tag views and the container's visibility
		// unchanged.
		if (!listViewsToAdd.isEmpty())
		{//if
			m_tagInfoContainer.setVisibility(View.VISIBLE);
			m_tagListLayout.removeAllViews();
			
			for(View view : listViewsToAdd)
			{//for
				m_tagListLayout.addView(view);
			}//for
		}//if
	}//processTagContent
	
	@Override
	public View getView()
	{//getView
		// Views are built only when absent, and setValueToDefault runs at the end of that build,
		// after the value view exists.
		if(m_layout == null)
		{//if
			AmControlContainer container = ((AndroidAirMobilityForm)m_form).createControlContainer();
			m_layout = container;
			container.setInnerView(((AndroidAirMobilityForm)m_form).getLayoutInflater(), R.layout.am_stacked_nfc);
			((TextView)m_layout.findViewById(R.id.label)).setText(Utils.configurePrompt(m_sPrompt));
			m_nfcValueView = ((TextView)m_layout.findViewById(R.id.current_nfc_value));
			m_tagInfoContainer = m_layout.findViewById(R.id.nfc_tag_info_container);
			m_tagInfoLabelView = ((TextView)m_layout.findViewById(R.id.tag_info_label));
			m_tagListLayout = ((LinearLayout)m_layout.findViewById(R.id.nfc_tag_list));
			
			((Button)m_layout.findViewById(R.id.read_button)).setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					doRead();
				}
			});
			
			((Button)m_layout.findViewById(R.id.clear_button)).setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					// Clear empties the value, resets the status text, removes the tag views and
					// hides their container.
					setValue("");
					m_nfcValueView.setText("Nothing read.");
					m_tagInfoContainer.setVisibility(View.GONE);
					m_tagListLayout.removeAllViews();
				}
			});
			
			setValueToDefault();
		}//if
		return m_layout;
	}//getView
	
	/**
	 * Registers this field as the activity's current NFC field, then explicitly starts
	 * ReadNfcActivity in this package with MainActivity.READ_NFC_REQUEST_CODE. Any throwable from
	 * the launch is shown in an error dialog instead of propagating.
	 */
	public void doRead()
	{//doRead
		((AndroidAirMobilityForm)m_form).getActivity().setCurrentNfcField(this);
		
		try
		{//try
			Intent readNfcIntent = new Intent(Intent.ACTION_MAIN);
	        readNfcIntent.setComponent(new ComponentName(((AndroidAirMobilityForm)m_form).getActivity().getPackageName(), ReadNfcActivity.class.getName()));
	        ((AndroidAirMobilityForm)m_form).getActivity().startActivityForResult(readNfcIntent, MainActivity.READ_NFC_REQUEST_CODE);
		}//try
		catch(Throwable t)
		{//catch
			new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getContext())
				.setTitle(R.string.error)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(StringUtils.getErrorDisplay(t))
				.setNegativeButton(R.string.okay, null).show();
		}//catch
	}//doRead
	
	@Override
	public void exitForm()
	{//exitForm
		// The activity's current NFC field is cleared so it no longer refers to this field once
		// the views are dropped.
		super.exitForm();
		((AndroidAirMobilityForm)m_form).getActivity().setCurrentNfcField(null);
		m_layout = null;
		m_nfcValueView = null;
		m_tagInfoLabelView = null;
		m_tagListLayout = null;
		m_tagInfoContainer = null;
	}//exitForm
	
	
	
	
	
	/******************************************************
	*
	*	AndroidNfcAirMobilityField implementation
	*
	******************************************************/

	public void saveState(Bundle state)
	{//saveState
		//not implemented
	}//saveState
	
	public void restoreState(Bundle state)
	{//restoreState
		//not implemented
	}//restoreState
	
	/**
	 * Reports no match for any input, whatever the pattern.
	 */
	@Override
	protected boolean matchesRegex(String sMatcher, String regex)
	{//matchesRegex
		return false;
	}//matchesRegex

	@Override
	public void reportSuccessfulRead(String value)
	{//reportSuccessfulRead
		m_nfcValueView.setText(value);
	}//reportSuccessfulRead

	@Override
	public void reportFailedRead(String value, String errorMessage)
	{//reportFailedRead
		// The message puts the value on its own line when one was read, then the error text, e.g.
		// value X and error E give "Value: X", a newline, then "E".
		StringBuffer msg = new StringBuffer();

		if(StringUtils.isEmpty(value) == false)
		{//if
			msg.append("Value: " + value + "\n");
		}//if

		msg.append(errorMessage);

		new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getActivity())
				.setTitle(R.string.error)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(msg.toString())
				.setPositiveButton(R.string.read_again, new DialogInterface
						.OnClickListener() {

					// Read again starts a fresh read through doRead; Cancel only closes the
					// dialog.
					@Override
					public void onClick (DialogInterface dialog, int which)
					{//onClick
						doRead();
					}// onClick
				})
				.setNegativeButton(R.string.cancel, null).show();
		
		// The status text shows the failure string whether or not the user reads again.
		m_nfcValueView.setText(R.string.last_scan_fail);
	}//reportFailedRead
}
