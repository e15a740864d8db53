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
import com.lorvafen.airmobility.client.field.TextAirMobilityField;

/**
 * Implements AndroidAirMobilityField for entering and viewing single line plain text.
 *
 */
public class AndroidTextAirMobilityField extends TextAirMobilityField implements AndroidAirMobilityField {

	/** The constructor.*/
	public AndroidTextAirMobilityField(long lTemplateId, long lFieldId, String sPrompt,
										boolean bStacked, String sDefault, int iMaxLength) {
		super(lTemplateId, lFieldId, sPrompt, bStacked, sDefault, iMaxLength);
	}

	/** Overridden to display the view and set event handlers the first time called. */
	public synchronized View getView() {
		if (m_layout == null) {

			m_layout = ((AndroidAirMobilityForm) m_form).createControlContainer();
			((AmControlContainer) m_layout).setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), R.layout.am_text);
			m_labelTextView = (TextView) m_layout.findViewById(R.id.label);
			m_labelTextView.setText(Utils.configurePrompt(m_sPrompt));
			m_editText = (EditText) m_layout.findViewById(R.id.edit_text);

			String sFormat = getAttribute("format");
			// Only CAP_WORDS or CAP_SENTENCES, ignoring surrounding whitespace, change the input
			// type. Any other value leaves the layout's input type as it is.
			if (sFormat != null && sFormat.trim().equals("CAP_WORDS"))
				m_editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			else if (sFormat != null && sFormat.trim().equals("CAP_SENTENCES"))
				m_editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

			// A max length of 0 or less means no limit. setFilters replaces any filters defined in
			// the layout.
			if (m_iMaxLength > 0) {
				InputFilter[] filterArray = new InputFilter[1];
				filterArray[0] = new InputFilter.LengthFilter(m_iMaxLength);
				m_editText.setFilters(filterArray);
			}

			// Captured so the listener can pass this field to updateAllFields.
			final AndroidTextAirMobilityField textField = this;
			m_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					// Other fields are refreshed once, when focus leaves after an edit, not on
					// every keystroke. The flag is cleared before the update.
					if (!hasFocus) {
						if (m_isChanged) {
							m_isChanged = false;
							((AndroidAirMobilityForm) m_form).updateAllFields(textField);
						}
					}
				}
			});

			m_editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					// setText from setValue also fires this, so programmatic values set the flag
					// too.
					m_isChanged = true;
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		}

		return m_layout;
	}

	/**
	 *  Overridden to clear out the cached UI objects.
	 *  This will cause them to be regenerated the next time the view is requested.
	 */
	public void exitForm() {
		super.exitForm();

		// Clears any pending change so the rebuilt view does not inherit it.
		m_isChanged = false;
		m_layout = null;
		m_labelTextView = null;
		m_editText = null;
	}

	/**
	 *  Overridden to make sure a view is created.
	 *  The view has default data so it done elsewhere
	 */
	public void launchForm() {
		super.launchForm();

		getView();
	}

	public String getValue() {

		getView();
		String str = m_editText.getText().toString();

		if (str == null)
			str = "";

		return str;
	}

	public void setValue(String sValue) {

		// A value set before the view exists is dropped.
		if (m_editText != null)
			m_editText.setText(sValue);
	}

	public void saveState(Bundle outState) {
	}

	public void restoreState(Bundle state) {
	}

	/** The TextView containing the label for the field. */
	private TextView m_labelTextView;

	/** The EditText that contains the actual text for the field. */
	private EditText m_editText;

	/** The layout containing the Views for the control. */
	private View m_layout;

	/** True if the value has changed. */
	private volatile boolean m_isChanged = false;

}
