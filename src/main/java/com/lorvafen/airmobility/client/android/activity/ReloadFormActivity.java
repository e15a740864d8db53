/*
 * Reloads a form that has an open activity. It looks up the form's index by the formId extra,
 * finishes the activity showing the form and clears the cached XML and form object on the index.
 * It then starts a ReloadFormHandler with a ReloadFormRunnable built from the url extra. A
 * progress dialog covers the work. If any step before the handler starts throws, the dialog is
 * dismissed here and an error dialog appears whose OK button finishes this activity.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.background.ReloadFormHandler;
import com.lorvafen.airmobility.client.android.background.ReloadFormRunnable;
import com.lorvafen.airmobility.client.form.AirMobilityFormIndex;
import com.lorvafen.airmobility.client.utils.StringUtils;

// Overview
// 1. Get form Index from id (same as running all instances)
// 2. Remove form from AirMobility Application
// 3. Load form into AirMobility Application

public class ReloadFormActivity extends Activity {
    /*
     *
     * Accessors
     *
     */

    public AndroidAirMobilityApplication getAmApplication() {
        // Casts the platform Application to CustomApplication to reach the shared form collection
        // used in onCreate.
        return ((CustomApplication) getApplication()).getAmApplication();
    }

    /*
     *
     * State
     *
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String groupTitle = getIntent().getStringExtra("groupTitle");

        // Initialize layout
        int layoutId = R.layout.am_form;

        // Tablets get the tablet form layout, and the group title, when given, is written into
        // whichever layout was chosen.
        if (AndroidAirMobilityApplication.isTablet(this)) {
            layoutId = R.layout.am_tablet_form;
        }

        View layout = getLayoutInflater().inflate(layoutId, null);

        // Set the TextView contents
        if (!StringUtils.isEmpty(groupTitle)) {
            TextView detailText = (TextView)layout.findViewById(R.id.group_title_text);
            detailText.setText(groupTitle);
        }

        setContentView(layout);

        ProgressDialog waitDialog = ProgressDialog.show(this, getIntent().getStringExtra("waitTitle"),
                this.getString(R.string.initializing));

        try {
            // formId defaults to -1 when the extra is absent; the other extras are passed on
            // unchanged and may be null.
            long formId = getIntent().getLongExtra("formId", -1);
            String url = getIntent().getStringExtra("url");
            String preserve = getIntent().getStringExtra("preserve");
            String displayGroup = getIntent().getStringExtra("displayGroupKey");
            String declarationField = getIntent().getStringExtra("reloadFieldKey");
            String declarationValue = getIntent().getStringExtra("reloadValue");

            // 1. Get form Index from id (same as running all instances)
            AirMobilityFormIndex formIndex = this.getAmApplication().getFormCollection().getIndexById(formId);

            // 2. Remove form from AirMobility Application
            AndroidAirMobilityForm form = (AndroidAirMobilityForm)this.getAmApplication().getFormCollection().getFormById(this.getAmApplication(), formId, null);
            // The form's activity is finished and the index emptied before the reload starts, so
            // the reload cannot reuse the cached XML or form object.
            form.getActivity().finish();
            formIndex.setFormXml(null);
            formIndex.setForm(null);

            // 3. Load form into AirMobility Application
            ReloadFormHandler formHandler = new ReloadFormHandler(this, this.getAmApplication(), Long.toString(formId),
                    this, url, preserve, displayGroup, declarationField, declarationValue);

            // The wait dialog is handed to the handler. Only a failure before the handler begins
            // dismisses it here.
            formHandler.setDialog(waitDialog);
            formHandler.begin(new ReloadFormRunnable(this, formIndex, this.getAmApplication(), url, formHandler));
        }
        catch (Exception ex) {
            // Any exception from the steps above lands here; the wait dialog is closed so that
            // only the error dialog remains on screen.
            waitDialog.dismiss();
            displayError(this, getString(R.string.error), StringUtils.getErrorDisplay(ex));
        }
    }

    public void displayError(Context context, String titleText, String messageText) {
        
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(titleText)
                .setMessage(messageText)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the error dialog also closes this activity, since no reload is
                        // running.
                        finish();
                    }
                })
                .show();
    }
}
