/*
 * Builds and drives the Android screen part of a barcode field: a cached view holding the prompt,
 * a text view for the scanned code, and scan and clear buttons. Scanning first checks camera
 * permission, requesting it and returning if it is missing; otherwise it starts ScannerActivity
 * for a result through the form's activity. enterField registers this field with the activity as
 * its current barcode field, and exitForm clears that registration and the cached views.
 * reportSuccessfulRead and reportFailedRead write to the text view, so getView must have run
 * first; launchForm calls it for that reason.
 */
package com.lorvafen.airmobility.client.android.field;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.activity.ScannerActivity;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.RegexUtils;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.BarCodeAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

public class AndroidBarCodeAirMobilityField extends BarCodeAirMobilityField implements AndroidAirMobilityField {

    /**
     * Shows the scanned code or a status string; null until getView builds the layout and again
     * after exitForm.
     */
    protected TextView m_barcodeTextView;
    /**
     * Cached container; while null, the next getView rebuilds everything.
     */
    protected View m_layout;


    public AndroidBarCodeAirMobilityField(long templateId, long id, String prompt, boolean required, boolean isStacked) {
        super(templateId, id, prompt, required, isStacked);
    }

    /**
     * Builds the layout only while m_layout is null and returns the cached one afterwards; the
     * stacked flag chooses between the two layout resources.
     */
    public View getView() {
        if (m_layout == null) {
            int layoutResourceId = R.layout.am_barcode;
            if (m_isStacked) {
                layoutResourceId = R.layout.am_stacked_barcode;
            }
            // Construct View
            AmControlContainer container = ((AndroidAirMobilityForm)m_form).createControlContainer();
            m_layout = container;
            container.setInnerView(((AndroidAirMobilityForm)m_form).getLayoutInflater(), layoutResourceId);

            m_barcodeTextView = (TextView)m_layout.findViewById(R.id.current_barcode_text);
            m_barcodeTextView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());

            // A positive m_iMaxLength caps the displayed text, and zero or less means no cap; with
            // a cap of 8, a 12-character scan passed to setText is shown cut to its first 8
            // characters by the length filter.
            if (m_iMaxLength > 0)
            {
                InputFilter lengthLimiter = new InputFilter.LengthFilter(m_iMaxLength);
                InputFilter [] filters = { lengthLimiter };
                m_barcodeTextView.setFilters(filters);
            }

            TextView labelTextView = (TextView)m_layout.findViewById(R.id.label);
            labelTextView.setText(Utils.configurePrompt(m_sPrompt));


            final Button button = (Button) m_layout.findViewById(R.id.scan_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doScan();
                }
            });

            final Button clear_button = (Button) m_layout.findViewById(R.id.clear_button);
            clear_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clearing empties the field value and shows the placeholder string rather
                    // than an empty text view.
                    setValue("");
                    m_barcodeTextView.setText(R.string.nothing_scanned);
                }
            });

            // Runs only on the first build, so a cached view keeps whatever value it currently
            // shows.
            setValueToDefault();
        }
        return m_layout;
    }

    /**
     * Without camera permission this asks for camera and external storage access with request code
     * 1 and returns without scanning, so the user must tap scan again after granting. With
     * permission, it names ScannerActivity explicitly by package and class so that activity
     * handles the scan.
     */
    public void doScan() {
        int camperm  =     ContextCompat.checkSelfPermission(CustomApplication.getAppContext(), Manifest.permission.CAMERA);

        if (camperm != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(((AndroidAirMobilityForm)m_form).getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            //don't let them proceed, just return
            return;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(((AndroidAirMobilityForm)m_form).getActivity().getPackageName(), ScannerActivity.class.getName()));
        ((AndroidAirMobilityForm)m_form).getActivity().startActivityForResult(intent, MainActivity.SCAN_BAR_CODE_REQUEST_CODE);
    }

    /**
     * Asks whether to install a scanner app; Yes opens its listing in the store app, and No only
     * dismisses the dialog.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getActivity());
        downloadDialog.setTitle(R.string.install_scanner);
        downloadDialog.setMessage(R.string.install_scanner_description);
        downloadDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri;
                try {
                    uri = Uri.parse("market://details?id=com.google.zxing.client.android");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.android.vending");
                    ((AndroidAirMobilityForm)m_form).getActivity().startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // Reached when no activity handles the store-app intent; the same listing is
                    // then opened as a web page.
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.zxing.client.android");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    ((AndroidAirMobilityForm)m_form).getActivity().startActivity(intent);
                }
            }
        });
        downloadDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        downloadDialog.show();
    }

    @Override
    public void enterField() {
        // Registering with the activity after the base class runs makes this the field the
        // activity holds as current for barcode work.
        super.enterField();
        ((AndroidAirMobilityForm)m_form).getActivity().setCurrentBarCodeField(this);
    }

    @Override
    public void exitForm() {
        super.exitForm();
        // Dropping both views forces a full rebuild on the next getView and keeps no views from
        // the closed form.
        m_layout = null;
        m_barcodeTextView = null;
        ((AndroidAirMobilityForm)m_form).getActivity().setCurrentBarCodeField(null);
    }

    @Override
    public void launchForm() {
        // Building the view here means m_barcodeTextView exists before any scan result is
        // reported.
        super.launchForm();
        // Force the view to load.
        getView();
    }

    @Override
    public void restoreState(Bundle state) {
        // Not Needed
    }

    @Override
    public void saveState(Bundle state) {
        // Not needed
    }

    /**
     * Shows an error dialog and sets the status text. A barcode "ABC" with error "Bad format"
     * gives the message: scanned-code string, then "ABC", a newline, then "Bad format". An empty
     * barcode leaves only the error text. "Scan again" reruns doScan, including its permission
     * check.
     */
    public void reportFailedRead(String barcode, String errorMessage) {
        StringBuffer message = new StringBuffer();

        if (!StringUtils.isEmpty(barcode))
        {
            message.append(CustomApplication.getAppContext().getString(R.string.scanned_code) + barcode + "\n");
        }


        message.append(errorMessage);

        new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getActivity())
            .setTitle(R.string.error)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(message.toString())
            .setPositiveButton(R.string.scane_again, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    doScan();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();

        m_barcodeTextView.setText(R.string.scan_failed);
    }

    @Override
    protected boolean matchesRegex(String sValue, String sRegex) {
       return RegexUtils.matches(sValue, sRegex);
    }

    @Override
    public void reportSuccessfulRead(String scannedCode) {
        // Only updates the display; the field value is not set here.
        m_barcodeTextView.setText(scannedCode);
    }
}
