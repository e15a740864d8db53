package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.VerticalDisplayAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

/**
 *
 * AirMobility client
 *
 *    Read-only display field.
 *    Presents a block of text on form.
 *
 */
public class AndroidVerticalDisplayAirMobilityField extends VerticalDisplayAirMobilityField  implements AndroidAirMobilityField
{
    // initialize variables
    private View m_layout;
    private TextView m_textView;
    private volatile boolean m_isChanged = false;


    /**
     * constructor
     * @param fieldId
     * @param formId
     * @param title
     * @param prompt
     */
    public AndroidVerticalDisplayAirMobilityField(long fieldId, long formId, String title, String prompt)
    {
        super(fieldId, formId, title, prompt);

    }




    /* (non-Javadoc)
     * @see com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField#getView()
     */
    // returns the text block in a view-type of object
    @Override
    public synchronized View getView()
    {
        // check if view is defined
        if (m_layout != null) return m_layout;

        AmControlContainer container = ((AndroidAirMobilityForm) m_form).createControlContainer();

        // m_layout is set before the lookups below so they search this container.
        m_layout = container;

        // use standard display prompt
        LayoutInflater inflater = ((AndroidAirMobilityForm) m_form).getLayoutInflater();
        int layoutResource = R.layout.am_vertical_display;
        container.setInnerView(inflater, layoutResource);


        // configure for display
        TextView textView = (TextView) m_layout.findViewById(com.lorvafen.airmobility.client.R.id.label);
        textView.setText(Utils.configurePrompt(m_sPrompt));
        // setValue writes into this view. It stays null until getView runs.
        m_textView = (TextView) m_layout.findViewById(com.lorvafen.airmobility.client.R.id.display_message);


        return m_layout;
    }



    /* (non-Javadoc)
     * @see com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField#restoreState(android.os.Bundle)
     */
    @Override
    public void restoreState(Bundle state)
    {

    }

    /* (non-Javadoc)
     * @see com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField#saveState(android.os.Bundle)
     */
    @Override
    public void saveState(Bundle state)
    {

    }




    @Override
    public void exitForm()
    {
        super.exitForm();

        m_layout = null;
        // With m_textView cleared, setValue only records emptiness until the view is rebuilt.
        m_textView = null;


    }





    @Override
    public void launchForm()
    {
        super.launchForm();

        // The view is built here so m_textView exists before values are set.
        getView();  // allow view to be initialized
    }



    // shows each line as a paragraph, first column in bold when there are several
    @Override
    public void setValue(String val)
    {
        // Emptiness is recorded even when there is no view yet.
        m_isEmpty = StringUtils.isEmpty(val);
        if (m_textView == null) return;  // view not set up yet

        String[] lines;

        if (StringUtils.isEmpty(val))  {
            m_textView.setText("");
            return;
        }

        lines = val.split("\n");

        // A value made only of newlines splits to an empty array, so the text is left as it was.
        if (lines.length <= 0) return;

        String textValue = "";
        for (int n = 0; n < lines.length; n++) {
            String[] cols = lines[n].trim().split("\t");
            textValue += "<p>";
            // Columns beyond m_Columns are dropped. With m_Columns = 2, "Name\tAlice\tx" becomes
            // "<p><strong>Name</strong><br/>Alice</p>". A single-column line is shown plain.
            for (int c = 0; (c < cols.length) && (c < m_Columns); c++) {
                if ((c == 0) && (cols.length != 1)) textValue += "<strong>" + cols[c] + "</strong><br/>";
                else textValue += cols[c];
            }
            textValue += "</p>";
        }
        // Cell text is not escaped, so any markup inside the value is interpreted as HTML.
        Spanned html =  Html.fromHtml(textValue);
        m_textView.setText(html);
    }

    @Override
    public String getValue()
    {
        // A display field holds no value to submit.
        return null;
    }

}
