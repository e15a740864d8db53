/*
 * Shows a free-text note field whose value is stored only in an EditText. launchForm calls getView
 * so the text box exists, setValue writes into it, and getValue reads it back trimmed. exitForm
 * drops the views so the next getView rebuilds them.
 */
package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.NoteAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

public class AndroidNoteAirMobilityField 	extends NoteAirMobilityField
									implements 	AndroidAirMobilityField
{
	protected View m_layout;
	protected EditText m_editText;
	
	
	/******************************************************
	*
	*	Construction
	*
	******************************************************/

	public AndroidNoteAirMobilityField(
		long lId,
		long lFormId,
		String sFieldName,
		boolean bRequired,
		String sPrompt)
	{//ctor
		super(lId, lFormId, sFieldName, bRequired, sPrompt);
	}//ctor
	
	
	/******************************************************
	*
	*	AndroidNoteAirMobilityField
	*		specific (vs  Android-interface-specific) stuff
	*
	******************************************************/

	@Override
	public synchronized View getView()
	{//getView
		// Builds the views only when absent; later calls return the same container.
		if(m_layout == null)
		{//if
			AmControlContainer container = ((AndroidAirMobilityForm)m_form).createControlContainer();
			m_layout = container;
			container.setInnerView(((AndroidAirMobilityForm)m_form).getLayoutInflater(), R.layout.am_stacked_note);
			((TextView)m_layout.findViewById(R.id.label)).setText(Utils.configurePrompt(m_sPrompt));
			
			m_editText = (EditText)m_layout.findViewById(R.id.edit_text);
		}//if
		return m_layout;
	}//getView
	
	
	@Override
	public void exitForm()
	{//exitForm
		// Once the text box is dropped, getValue returns an empty string until the views are
		// rebuilt.
		super.exitForm();
		m_editText = null;
		m_layout = null;
	}//exitForm
	
	@Override
	public String getValue()
	{//getValue
		// With no view or no text the value is empty; otherwise surrounding whitespace is removed,
		// e.g. "  ab " gives "ab".
		String sValue = (m_editText != null && m_editText.getText() != null) ? m_editText.getText().toString() : "";
		
		sValue = StringUtils.isEmpty(sValue) ? "" : sValue.trim();
		return sValue;
	}//getValue
	
	
	@Override
	public void launchForm()
	{//launchForm
		// getView runs here so a following setValue has a text box to write to.
		super.launchForm();
		getView();
	}//launchForm
	
	
	/******************************************************
	*
	*	Value setter/getter
	*
	******************************************************/

	@Override
	public void setValue(String sValue)
	{//setValue
		// Values set before the view exists or after exitForm are dropped, since the text box is
		// the only place the value is kept.
		if(m_editText != null)
		{//if
			m_editText.setText(sValue);
		}//if
	}//setValue
	
	
	
	
	
	/******************************************************
	*
	*	AndroidAirMobilityField implementation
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
}
