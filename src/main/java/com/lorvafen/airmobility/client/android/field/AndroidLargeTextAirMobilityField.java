/*
 * Provides the Android multi-line text entry for a form field, building its widget lazily and
 * reading and writing its text. getView creates either a labelled container holding an EditText
 * (stacked mode) or a bare inflated EditText, and applies a length limit when a maximum is set.
 * launchForm calls getView so the widget exists before values are set. exitForm drops both
 * references so the next launch rebuilds them. getValue and setValue act only on the current
 * EditText, so before the view is built getValue returns an empty string and setValue does
 * nothing.
 */
package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.LargeTextAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

public class AndroidLargeTextAirMobilityField extends LargeTextAirMobilityField implements AndroidAirMobilityField
{
    protected View m_layout;

    protected EditText m_editText;

    public AndroidLargeTextAirMobilityField(long templateId, long id, String name, boolean inflateNewView, String prompt)
    {
        super(templateId, id, name, inflateNewView, prompt);
    }

    /**
     * Builds the widgets once per form session, keyed on m_editText being null; synchronized so
     * concurrent callers cannot inflate twice. Returns the container when stacked, otherwise the
     * EditText itself.
     */
    public synchronized View getView()
    {
        if (m_editText == null)
        {
            if (m_isStacked)
            {
                m_layout = ((AndroidAirMobilityForm) m_form).createControlContainer();

                ((AmControlContainer)m_layout).setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), R.layout.am_stacked_large_text);

                ((TextView)m_layout.findViewById(R.id.label)).setText(Utils.configurePrompt(m_sPrompt));

                m_editText = (EditText) m_layout.findViewById(R.id.edit_text);

                // A maximum of zero or less means no limit; setFilters replaces any filters the
                // layout defined with this single length filter.
                if (m_iMaxLength > 0)
                {
                    InputFilter[] FilerArray = new InputFilter[1];
                    FilerArray[0] = new InputFilter.LengthFilter(m_iMaxLength);
                    m_editText.setFilters(FilerArray);
                }
            }
            else
            {
                LayoutInflater inflater = ((AndroidAirMobilityForm) m_form).getLayoutInflater();
                m_editText = (EditText)inflater.inflate(R.layout.am_large_text, null);

                String Att = this.getAttribute("format");
                
                // Sentence capitalisation is applied unless the format attribute is exactly
                // NO_CAPS after trimming, so a missing attribute also gets it; the stacked branch
                // never sets an input type.
                if (Att == null || Att.trim().equals("NO_CAPS") == false)
                {
                    m_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }

                if (m_iMaxLength > 0)
                {
                    InputFilter[] FilerArray = new InputFilter[1];
                    FilerArray[0] = new InputFilter.LengthFilter(m_iMaxLength);
                    m_editText.setFilters(FilerArray);
                }
            }
        }

        return m_isStacked ? m_layout : m_editText;
    }

    public void exitForm()
    {
        super.exitForm();

        m_editText = null;
        m_layout = null;
    }

    public String getValue()
    {
        // Whitespace-only text trims to empty, so "  " yields "", and the result is never null.
        String result = "";
        String txt = "";

        if ( m_editText != null && m_editText.getText() != null )
        {
            txt = m_editText.getText().toString();
        }

        if (StringUtils.isEmpty(txt) == false)
        {
            txt = txt.trim();
        }

        if (StringUtils.isEmpty(txt) == false)
        {
            result = txt;
        }

        return result;
    }

    public void launchForm()
    {
        super.launchForm();

        getView();
    }

    public void restoreState(Bundle savedState)
    {
    }

    public void saveState(Bundle outState)
    {
    }

    public void setValue(String value)
    {
        if ( m_editText != null )
            m_editText.setText(value);
    }
}
