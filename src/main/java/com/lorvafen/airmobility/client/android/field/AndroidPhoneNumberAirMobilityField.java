/*
 * Provides the Android view for a phone number field: a label and a text box, built on the first
 * getView call and cached until exitForm. launchForm and getValue both build the view first, so
 * the text box exists when its value is read. setValue has no effect until the view has been
 * built.
 */
package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.PhoneNumberAirMobilityField;

public class AndroidPhoneNumberAirMobilityField extends PhoneNumberAirMobilityField implements AndroidAirMobilityField {
    private View m_layout;
    private EditText m_editText;
    private TextView m_labelTextView;

    public AndroidPhoneNumberAirMobilityField(long formId, long fieldId, String name, boolean isRequired) {
        super(formId, fieldId,name, isRequired);
    }

    /**
     * After initialize and before exitForm are the only times that we can safely pull in view objects
     */
    @Override
    public View getView() {
        if (m_layout == null) {
            AmControlContainer cc = ((AndroidAirMobilityForm) m_form).createControlContainer();
            m_layout = cc;
            cc.setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), R.layout.am_phone_number);

            TextView textView = (TextView) m_layout.findViewById(R.id.label);
            textView.setText(Utils.configurePrompt(m_sPrompt));

            m_editText = (EditText) m_layout.findViewById(R.id.edit_text);

            // A length limit is applied only when a positive maximum length is configured.
            if (m_iMaxLength > 0) {
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(m_iMaxLength);
                m_editText.setFilters(filters);
            }
        }
        return m_layout;
    }

    public void restoreState(Bundle map) { }
    public void saveState(Bundle map) { }

    @Override // from AirMobilityField
    public void exitForm() {
        super.exitForm();
        m_layout = null;
        m_editText = null;
    }

    @Override // from AirMobilityField
    public void launchForm() {
        super.launchForm();
        getView();
    }

    @Override // from AirMobilityField and AndroidAirMobilityField
    public String getValue() {
        // Calling getView first guarantees m_editText is non-null here, even right after exitForm.
        getView();
        String sValue = m_editText.getText().toString();
        return ((sValue == null) ? "" : sValue);
    }

    @Override // from AirMobilityField
    public void setValue(String sValue) {
        if (m_editText != null) {
            m_editText.setText(sValue);
        }
    }

}
