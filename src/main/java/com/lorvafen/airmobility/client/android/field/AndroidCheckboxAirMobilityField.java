/*
 * Shows a checkbox field in one of two modes: a single box that reads as Yes or No, or a
 * "green-red" group of yes, no and optional NA boxes where checking one unchecks the others.
 * getView picks the mode from attributes and the constructor flag, builds the layout once, and
 * wires box and label listeners that keep the group exclusive and call the form's updateAllFields.
 * getValue, setValue and getReviewValue work directly on the boxes, so before getView or after
 * exitForm they return empty strings or do nothing. initialize also sets the mode, from the
 * attribute alone.
 */
package com.lorvafen.airmobility.client.android.field;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.CheckboxAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

public class AndroidCheckboxAirMobilityField extends CheckboxAirMobilityField implements AndroidAirMobilityField {

    private View m_layout;
    private TextView m_labelTextView;
    private CheckBox m_checkbox;
    private CheckBox m_checkbox_no;
    private CheckBox m_checkbox_na;
    /**
     * Chooses the mode for value reading and writing; set in initialize and recomputed on every
     * getView call.
     */
    private boolean m_isGreenRed = false;
    /**
     * Set from the constructor's displayType and forces green-red mode whatever the attribute
     * says.
     */
    private boolean m_forceGreenRed = false;
    /**
     * Only matters in green-red mode, where false hides the NA container.
     */
    private boolean m_showNA = false;

    public AndroidCheckboxAirMobilityField(long templateId, long id, String prompt, boolean required, boolean displayType, String displayColor) {
        super(templateId, id, prompt, required, displayColor);
        m_forceGreenRed = displayType;
    }

    /**
     * Each box is null-checked so this also works in plain mode, where the layout may have no no
     * or NA box. Each setChecked fires that box's own listener. For example, checking yes while no
     * is checked unchecks no, and the no listener then calls updateAllFields before the yes
     * listener calls it again.
     */
    private void checkTheBoxes(boolean yes_checked, boolean no_checked, boolean na_checked)
    {
        if (m_checkbox != null)
        {
            m_checkbox.setChecked(yes_checked);
        }
        if (m_checkbox_no != null)
        {
            m_checkbox_no.setChecked(no_checked);
        }
        if (m_checkbox_na != null)
        {
            m_checkbox_na.setChecked(na_checked);
        }
    }

    public View getView() {
        // Recomputed even when the view is cached, so the mode used by getValue follows the
        // current attributes; with the isGreenRed attribute false but displayType true, the result
        // is still green-red.
        m_isGreenRed = getBooleanAttribute("isGreenRed", false) || m_forceGreenRed;
        m_showNA = getBooleanAttribute("showNA", false);

        if (m_layout == null) {

            AmControlContainer container = ((AndroidAirMobilityForm)m_form).createControlContainer();
            m_layout = container;

            final AndroidCheckboxAirMobilityField field = this;

            if (m_isGreenRed) {
                container.setInnerView(((AndroidAirMobilityForm)m_form).getLayoutInflater(), R.layout.am_checkbox_green_red);
                m_labelTextView = (TextView)m_layout.findViewById(R.id.label);
            }
            else
            {
                container.setInnerView(((AndroidAirMobilityForm)m_form).getLayoutInflater(), R.layout.am_checkbox);

                // We hide prompt and use the label associated with the checkbox inside the layout itself.
                container.hidePrompt();

                m_labelTextView = (TextView)m_layout.findViewById(R.id.checkbox_label);

                // Use the display color from the attributes if one is given, otherwise the app text color
                // Configure Colors
                if (!StringUtils.isEmpty(m_displayColor))
                {
                    // A color given without a leading hash gets one, so "FF0000" and "#FF0000"
                    // both become "#FF0000"; Color.parseColor throws IllegalArgumentException for
                    // text it cannot parse.
                    String colorString = "#" + m_displayColor;
                    if (m_displayColor.startsWith("#"))
                    {
                        colorString = m_displayColor;
                    }
                    int nForegroundColor = Color.parseColor(colorString);
                    m_labelTextView.setTextColor(nForegroundColor);
                }
                else {
                    m_labelTextView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                }


            }

            m_labelTextView.setText(Utils.configurePrompt(m_sPrompt));


            m_checkbox = (CheckBox)(m_layout.findViewById(R.id.checkbox_yes));
            m_checkbox_no = (CheckBox)(m_layout.findViewById(R.id.checkbox_no));
            m_checkbox_na = (CheckBox)(m_layout.findViewById(R.id.checkbox_na));

            // The NA container is hidden only in green-red mode without showNA; the null check
            // covers a layout that has no such container.
            if (m_isGreenRed == true && m_showNA == false) {
                LinearLayout na_container = (LinearLayout) m_layout.findViewById(R.id.checkbox_na_container);
                if (na_container != null)
                    na_container.setVisibility(View.GONE);
            }

            // Set CheckedChangedListeners
            m_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        checkTheBoxes(true, false, false);
                    ((AndroidAirMobilityForm)m_form).updateAllFields(field);
                }
            });

            // Tapping the text label toggles the yes box. setChecked already fires the box
            // listener, so the exclusivity step and updateAllFields also run again from this
            // handler.
            TextView clickable_text = (TextView)(m_layout.findViewById(R.id.checkbox_yes_label));
            if (clickable_text != null) {
                clickable_text.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                clickable_text.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        m_checkbox.setChecked(!m_checkbox.isChecked());
                        if (m_checkbox.isChecked())
                            checkTheBoxes (true, false, false);
                        ((AndroidAirMobilityForm) m_form).updateAllFields(field);
                    }
                });
            }

            // Only green-red mode wires the no and NA boxes; plain mode instead gets a 3dp top and
            // bottom margin on the container.
            if (m_isGreenRed == true)
            {
                m_checkbox_no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked)
                            checkTheBoxes(false, true, false);
                        ((AndroidAirMobilityForm)m_form).updateAllFields(field);
                    }
                });
                clickable_text = (TextView)(m_layout.findViewById(R.id.checkbox_no_label));
                clickable_text.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                clickable_text.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        m_checkbox_no.setChecked(!m_checkbox_no.isChecked());
                        if (m_checkbox_no.isChecked())
                            checkTheBoxes(false, true, false);
                        ((AndroidAirMobilityForm) m_form).updateAllFields(field);
                    }
                });

                m_checkbox_na.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked)
                            checkTheBoxes(false, false, true);
                        ((AndroidAirMobilityForm)m_form).updateAllFields(field);
                    }
                });
                clickable_text = (TextView)(m_layout.findViewById(R.id.checkbox_na_label));
                clickable_text.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                clickable_text.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        m_checkbox_na.setChecked(!m_checkbox_na.isChecked());
                        if (m_checkbox_na.isChecked())
                            checkTheBoxes(false, false, true);
                        ((AndroidAirMobilityForm) m_form).updateAllFields(field);
                    }
                });
            }
            else
            {
                // The container's existing params are cast to LinearLayout params; if it has none,
                // match-parent width and wrap-content height are used.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)container.getLayoutParams();
                if (params == null)
                {
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
                params.setMargins(0, Utils.dpToPx(3), 0, Utils.dpToPx(3));
                container.setLayoutParams(params);
            }
        }

        return m_layout;
    }

    @Override
    public void exitForm() {
        // Dropping the layout, label, yes and no references makes the next getView rebuild, and
        // until then the value methods read empty.
        super.exitForm();
        m_layout = null;
        m_labelTextView = null;
        m_checkbox = null;
        m_checkbox_no = null;
    }

    @Override
    public void restoreState(Bundle state) {
        // Not Needed
    }

    @Override
    public void saveState(Bundle state) {
        // Not needed
    }

    @Override
    public void initialize() {
        super.initialize();
        // Only a case-insensitive "true" turns green-red mode on here, and m_forceGreenRed is not
        // applied; getView later recomputes the mode with it.
        String sIsGreenRed = getAttribute("isGreenRed");

        if (sIsGreenRed != null && sIsGreenRed.equalsIgnoreCase("true")){
            m_isGreenRed = true;
        } else {
            m_isGreenRed = false;
        }

    } //end initialize

    @Override
    public String getValue() {
        // In green-red mode the first checked box, in the order yes, no, NA, gives "Yes", "No" or
        // "NA", and none checked gives "". In plain mode an existing box always gives "Yes" or
        // "No". Without a built view the result is "".
        String value = "";

        if (m_isGreenRed == true) {
            if (m_checkbox != null && m_checkbox.isChecked()) {
                value = "Yes";
            } else if (m_checkbox_no != null && m_checkbox_no.isChecked()) {
                value = "No";
            } else if (m_checkbox_na != null && m_checkbox_na.isChecked()) {
                value = "NA";
            }

        } else {
            if (m_checkbox != null) {
                value = "Yes";
                if (!m_checkbox.isChecked()) {
                    value = "No";
                }
            }
        }

        return value;
    }

    @Override
    public String getUnselectedValue()
    {
        // Returns the opposite choice: "Yes" gives "No", "No" or "NA" gives "Yes", and an empty
        // value gives null.
        String sValue = getValue();

        // Handle Simple two choice
        if (sValue.equals("Yes"))
        {
            return "No";
        }
        else if ((sValue.equals("No") || sValue.equals("NA")))
        {
            return "Yes";
        }

        //All Other Cases
        return null;
    }

        @Override
        public void setValue (String newValue){

            // Case-insensitive "yes" or "true" selects yes, "no" or "false" selects no, and "NA"
            // selects NA; null or any other text clears every box in green-red mode and unchecks
            // the single box in plain mode. "TRUE" therefore checks yes. Each change fires the box
            // listeners, and with no built view nothing happens and the value is not kept.
            boolean yes = false;
            if (newValue != null && (newValue.equalsIgnoreCase("yes") || newValue.equalsIgnoreCase("true")))
                yes = true;
            boolean no = false;
            if (newValue != null && (newValue.equalsIgnoreCase("no") || newValue.equalsIgnoreCase("false")))
                no = true;
            boolean na = false;
            if (newValue != null && newValue.equalsIgnoreCase("NA"))
                na = true;
            if (m_isGreenRed == true && m_checkbox != null && m_checkbox_no != null) {
                m_checkbox.setChecked(yes);
                m_checkbox_no.setChecked(no);
                m_checkbox_na.setChecked(na);
            }
            else if (!m_isGreenRed && m_checkbox != null) {
                m_checkbox.setChecked(yes);
            }
        }

        @Override
        public String getReviewValue () {
            // Same choice order as getValue, but yes and no come from localized string resources,
            // while NA stays the literal "NA".
            String value = "";

            if (m_isGreenRed == true) {
                if (m_checkbox != null && m_checkbox.isChecked()) {
                    value = CustomApplication.getAppContext().getString(R.string.yes);
                } else if (m_checkbox_no != null && m_checkbox_no.isChecked()) {
                    value = CustomApplication.getAppContext().getString(R.string.no);
                }
                else if (m_checkbox_na != null && m_checkbox_na.isChecked()) {
                    value = "NA";
                }
            } else {
                if (m_checkbox != null) {
                    value = CustomApplication.getAppContext().getString(R.string.yes);
                    if (!m_checkbox.isChecked()) {
                        value = CustomApplication.getAppContext().getString(R.string.no);
                    }
                }
            }
            return value;
        }


    }//end class
