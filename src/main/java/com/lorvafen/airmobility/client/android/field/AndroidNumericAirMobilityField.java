/*
 * Builds and manages the Android view for a numeric form field, shown either as a plain text box
 * or as a minus/plus spinner, depending on the "spinner" attribute read in initialize. Because
 * getView reads that flag, initialize must run before launchForm, getValue or any other call that
 * builds the view. getView creates the layout once and caches it until exitForm drops it. getValue
 * and setValue then work on whichever widget that mode created. User edits call the form's
 * updateAllFields with this field, so the other fields can refresh: on each spinner click, or when
 * a changed text box loses focus.
 */
package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.NumericAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

public class AndroidNumericAirMobilityField extends NumericAirMobilityField implements AndroidAirMobilityField {
    private View m_layout = null;
    private EditText m_editText;
    /**
     * Set by the text watcher on every edit and cleared on focus loss; volatile so writes from the
     * text callback are seen by the focus callback.
     */
    private volatile boolean m_isChanged = false;
    private boolean m_isSpinner;
    private TextView m_spinnerTextView;
    /**
     * Lower spinner bound; getView starts it at 0, so it is set whenever the spinner view exists.
     */
    private Integer m_minValueInteger;
    /**
     * Upper spinner bound; stays null when no maximum is configured, which leaves the plus button
     * unbounded.
     */
    private Integer m_maxValueInteger;

    public AndroidNumericAirMobilityField(long formId, long fieldId, String name, boolean isRequired,
                                          String format, int iPad, int iMaxLength,
                                          boolean isHidden) {
        super(formId, fieldId, name, isRequired, format, iPad, iMaxLength, isHidden);
    }

    /**
     * After initialize and before exitForm are the only times that we can safely pull in view objects
     */
    @Override
    public synchronized View getView() {
        // The layout is built once and cached, so the listeners and bounds below are set up only
        // on the first call after construction or exitForm.
        if (m_layout == null) {
            AmControlContainer cc = ((AndroidAirMobilityForm) m_form).createControlContainer();
            m_layout = cc;
            if (m_isSpinner) {
                cc.setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), R.layout.am_numeric_spinner);

                Button minusButton = (Button) m_layout.findViewById(R.id.ns_minus_button);
                Button plusButton = (Button) m_layout.findViewById(R.id.ns_plus_button);
                m_spinnerTextView = (TextView) m_layout.findViewById(R.id.ns_text);

                if (m_iMaxLength > 0) {
                    InputFilter[] filters = new InputFilter[1];
                    filters[0] = new InputFilter.LengthFilter(m_iMaxLength);
                    m_spinnerTextView.setFilters(filters);
                }

                m_spinnerTextView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());

                // With no configured minimum the spinner floor defaults to 0 rather than being
                // unbounded.
                m_minValueInteger = Integer.valueOf(0);
                Double dMinValue = getMinValue();
                if (dMinValue != null) {
                    // Bounds are rounded up with Math.ceil, so a minimum of 2.3 becomes 3, the
                    // lowest whole number the spinner can show.
                    m_minValueInteger = Double.valueOf(Math.ceil(dMinValue)).intValue();
                }

                m_maxValueInteger = null;
                Double dMaxValue = getMaxValue();
                if (dMaxValue != null) {
                    m_maxValueInteger = Double.valueOf(Math.ceil(dMaxValue)).intValue();
                }

                m_spinnerTextView.setText((m_minValueInteger == null) ? "0" : m_minValueInteger.toString());

                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int iCurrentValue = Integer.parseInt(m_spinnerTextView.getText().toString());

                        // The value only goes down while it is above the minimum; at the minimum
                        // the click does nothing and the form is not refreshed.
                        if (m_minValueInteger == null || iCurrentValue > m_minValueInteger) {
                            m_spinnerTextView.setText(Integer.toString(iCurrentValue - 1));
                            ((AndroidAirMobilityForm) m_form).updateAllFields(AndroidNumericAirMobilityField.this);
                        }
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int iCurrentValue = Integer.parseInt(m_spinnerTextView.getText().toString());

                        // The value only goes up while it is below the maximum, or always when no
                        // maximum is set.
                        if (m_maxValueInteger == null || iCurrentValue < m_maxValueInteger) {
                            m_spinnerTextView.setText(Integer.toString(iCurrentValue + 1));
                            ((AndroidAirMobilityForm) m_form).updateAllFields(AndroidNumericAirMobilityField.this);
                        }
                    }
                });
            }
            else {
                cc.setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), R.layout.am_numeric);
                m_editText = (EditText) m_layout.findViewById(R.id.edit_text);
                
                // Filters are collected in a list and applied only if there is at least one, so
                // the text box keeps its default filters when no max length is configured.
                List<InputFilter> filterList = new ArrayList<InputFilter>();

                if (m_iMaxLength > 0) {
                    InputFilter numericRestriction = new InputFilter.LengthFilter(m_iMaxLength);
                    filterList.add(numericRestriction);
                }

                if (!filterList.isEmpty()) {
                    InputFilter[] filters = new InputFilter[filterList.size()];
                    filterList.toArray(filters);
                    m_editText.setFilters(filters);
                }

                // Captured so the anonymous focus listener can pass this field to updateAllFields.
                final AndroidNumericAirMobilityField field = this;

                // Refresh the other fields once focus leaves an edited field
                m_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean isFocus) {
                        // The flag is cleared before refreshing, so leaving the box again without
                        // new edits does not trigger another refresh.
                        if (isFocus == false && m_isChanged) {
                            m_isChanged = false;
                            ((AndroidAirMobilityForm) m_form).updateAllFields(field);
                        }
                    }
                });

                m_editText.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence sequence, int iStart, int iCount, int iAfter) { }
                    public void onTextChanged(CharSequence sequence, int iStart, int iBefore, int iCount) { }
                    public void afterTextChanged(Editable editable) {
                        // This also fires for programmatic setText, so setValue marks the field
                        // changed as well.
                        m_isChanged = true;
                    }
                });
            }

            TextView textView = (TextView) m_layout.findViewById(R.id.label);
            textView.setText(Utils.configurePrompt(m_sPrompt));

            String cust1 = m_form.getAttribute("cust1");
            // The cust1 form attribute counts as on only for "true", ignoring case and surrounding
            // whitespace. Then the field's description1 and description2 attributes fill their
            // text views when non-empty.
            boolean bHasCust1Attribute = cust1 != null && cust1.trim().equalsIgnoreCase("true");
            if (bHasCust1Attribute) {
                String description1 = getAttribute("description1");
                if (!StringUtils.isEmpty(description1)) {
                    TextView desc1TextView = (TextView) m_layout.findViewById(R.id.desc1);
                    desc1TextView.setText(description1);
                }
                String description2 = getAttribute("description2");
                if (!StringUtils.isEmpty(description2)) {
                    TextView desc2TextView = (TextView) m_layout.findViewById(R.id.desc2);
                    desc2TextView.setText(description2);
                }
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
        // Building the view first ensures the widget for the current mode exists before its text
        // is read.
        getView();
        String sValue = null;

        if (m_isSpinner && m_spinnerTextView != null) {
            sValue = m_spinnerTextView.getText().toString();
        }
        else if (m_editText != null && m_editText.getText() != null) {
            sValue = m_editText.getText().toString();
        }

        // An empty string is returned instead of null when no widget text is available.
        return ((sValue == null) ? "" : sValue);
    }

    @Override // from AirMobilityField and NumericAirMobilityField
    public void initialize() {
        super.initialize();
        // This flag chooses which layout getView builds, so it must be set before the first
        // getView call.
        m_isSpinner = Utils.stringToBoolean(getAttribute("spinner"));
    }

    /**
     * Spinner values are clamped to the min and max values; an empty or invalid value shows the minimum.
     */
    @Override
    public void setValue(String sValue) {
        if (m_isSpinner) {
            // Values set before the view is built are ignored in spinner mode.
            if (m_spinnerTextView != null) {
                Integer iValue = null;

                if (!StringUtils.isEmpty(sValue)) {
                    try {
                        iValue = Integer.valueOf(sValue);
                    }
                    catch (Exception e) {
                        // A non-integer such as "abc" is reported through ACRA and leaves iValue
                        // null, so the minimum is shown.
                        ACRA.getErrorReporter().handleException(e);
                    }
                }

                if (iValue == null && m_minValueInteger != null) {
                    m_spinnerTextView.setText(m_minValueInteger.toString());
                }
                else if (iValue == null) {
                    m_spinnerTextView.setText("0");
                }
                else if (m_minValueInteger != null && iValue < m_minValueInteger) {
                    m_spinnerTextView.setText(m_minValueInteger.toString());
                }
                else if (m_maxValueInteger != null && iValue > m_maxValueInteger) {
                    m_spinnerTextView.setText(m_maxValueInteger.toString());
                }
                else {
                    m_spinnerTextView.setText(iValue.toString());
                }
            }
        }
        else if (m_editText != null) {
          // No parsing or clamping is done in text-box mode; the string is shown as given.
          m_editText.setText(sValue);
        }
    }

}
