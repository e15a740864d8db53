/*
 * Shows a check-in field as a cached container with the prompt label and one button relabelled for
 * check-in. Tapping the button starts CheckInActivity for a result through the form's activity,
 * passing this field's template and field ids as extras and a check-in data URI. exitForm drops
 * the cached view so the next getView rebuilds it.
 */
package com.lorvafen.airmobility.client.android.field;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.CheckInActivity;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.CheckInAirMobilityField;

public class AndroidCheckInAirMobilityField extends CheckInAirMobilityField implements AndroidAirMobilityField {

    private View m_layout;

    public AndroidCheckInAirMobilityField(long nTemplateID, long nID, String sPrompt, boolean bRequired) {
        super(nTemplateID, nID, sPrompt, bRequired);
    }


    @Override
    public synchronized View getView() {

        if (m_layout == null) {
            AmControlContainer container = ((AndroidAirMobilityForm)m_form).createControlContainer();
            m_layout = container;

            // The label belongs to the container itself, so it can be set before the inner layout
            // is inflated.
            TextView tv = (TextView)container.findViewById(R.id.label);
            tv.setText(Utils.configurePrompt(m_sPrompt));

            container.setInnerView(((AndroidAirMobilityForm)m_form).getLayoutInflater(), R.layout.am_url);

            final Button button = (Button)(m_layout.findViewById(R.id.url_button));
            button.setText(R.string.check_in);

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    // Naming the package and class explicitly sends the intent to CheckInActivity
                    // rather than letting the system choose a handler for ACTION_MAIN.
                    intent.setComponent(new ComponentName(CustomApplication.getAppContext().getPackageName(), CheckInActivity.class.getName()));
                    intent.setData(Uri.parse("checkin:///"));
                    // The extras tell the started activity which template and field the check-in
                    // belongs to.
                    intent.putExtra("templateId", getTemplateId());
                    intent.putExtra("fieldId", getId());
                    ((AndroidAirMobilityForm)m_form).getActivity().startActivityForResult(intent, MainActivity.CHECKIN_REQUEST_CODE);
                }
            });
        }
        return m_layout;
    }

    @Override
    public void exitForm() {
        super.exitForm();
        // Clearing the cache makes the next getView build a fresh container for a new form.
        m_layout = null;
    }

    @Override
    public void restoreState(Bundle state) {
        // Not Needed
    }

    @Override
    public void saveState(Bundle state) {
        // Not needed
    }


}
