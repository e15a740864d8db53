package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.EmailAirMobilityField;

/**
 * Text entry field. Other fields are updated once, when focus leaves after an edit, not on every
 * keystroke.
 */
public class AndroidEmailAirMobilityField extends EmailAirMobilityField implements AndroidAirMobilityField {

	// GUI
	private View m_layout;
	private EditText m_editText;
		
	// Data changed flag
	private volatile boolean m_isChanged = false;
	
	public AndroidEmailAirMobilityField(long templateId, long fieldId, String prompt, boolean isVisible) {
		super(templateId, fieldId, prompt, isVisible);
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField#getView()
	 */
	@Override
	public synchronized View getView() {
		if (m_layout == null) {

			// Create the control container
			AmControlContainer controlContainer = ((AndroidAirMobilityForm) m_form).createControlContainer();

			// The actual view
			m_layout = controlContainer;
			controlContainer.setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), R.layout.am_text);

			// Configure the label
			((TextView)m_layout.findViewById(R.id.label)).setText(Utils.configurePrompt(m_sPrompt));

			// Configure the text box
			m_editText = (EditText)m_layout.findViewById(R.id.edit_text);
			String format = getAttribute("format");
			// The format value is trimmed before comparison. Other values keep the layout's own
			// input type.
			if (format != null && format.trim().equals("CAP_WORDS")) {
				m_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			} else if (format != null && format.trim().equals("CAP_SENTENCES")) {
				m_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			}
			// A zero or negative length means no limit.
			if (m_iMaxLength > 0) {
				final InputFilter filters[] = new InputFilter[1];
				filters[0] = new InputFilter.LengthFilter(m_iMaxLength);
				m_editText.setFilters(filters);
			}

			// Wire the data changed event handler with the focus changed event
			final AndroidEmailAirMobilityField THIS = this;
			// The flag is cleared before updating, so each burst of edits triggers only one
			// updateAllFields call.
			m_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override public void onFocusChange(View view, boolean isFocused) {

					// If the data changed and focus was lost
					if (!isFocused && m_isChanged) {

						// Reset the data changed flag
						m_isChanged = false;

						// Update all other fields
						((AndroidAirMobilityForm) m_form).updateAllFields(THIS);
					}
				}});
			
			// Flag the data as changed on every edit
			m_editText.addTextChangedListener(new TextWatcher() {
				// setText from setValue also fires this, so a value set in code counts as a change
				// at the next focus loss.
				@Override public void afterTextChanged(Editable editable) {
					m_isChanged = true;
				}
				@Override public void beforeTextChanged(CharSequence s, int start, int before, int count) {
					// We will handle this in afterTextChanged
				}
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
					// We will handle this in afterTextChanged
				}});
		}
		return m_layout;
	}

	@Override public void saveState(Bundle outState) {}
	
	@Override public void restoreState(Bundle savedInstanceState) {}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.field.EmailAirMobilityField#exitForm()
	 */
	@Override public void exitForm() {
		super.exitForm();
		m_layout = null;
		m_editText = null;
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.field.EmailAirMobilityField#launchForm()
	 */
	@Override
	public void launchForm() {
		super.launchForm();
		getView();
	}

	@Override public String getValue() {
		// Builds the view if needed so that m_editText is never null here. An empty box returns
		// "".
		getView();
		String response = m_editText.getText().toString();
		return response == null ? "" : response;
	}

	@Override
	public void setValue(String value) {
		// Before the view exists the value is dropped. launchForm builds the view, so values set
		// after launch take effect.
		if (m_editText != null) {
			m_editText.setText(value);
		}
	}

}
