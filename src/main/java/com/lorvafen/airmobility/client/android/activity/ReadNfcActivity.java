/*
 * Waits in the foreground for an NFC tag, parses the NDEF messages on it and hands the records
 * back to the caller. onCreate decides whether NFC can be used and leaves m_adapter null when it
 * cannot. onResume and onPause turn foreground dispatch on and off, and onNewIntent receives the
 * tag in this same instance. When records are found, they are stored on the application object and
 * the activity finishes with RESULT_OK. Otherwise it stays open and shows an error.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.nfc.NdefMessageParser;
import com.lorvafen.airmobility.client.android.nfc.NfcUtils;
import com.lorvafen.airmobility.client.android.nfc.ParsedNdefRecord;

import java.util.ArrayList;
import java.util.List;

public class ReadNfcActivity extends CustomActivity {
    /*
     *
     * Properties
     *
     */

    private NfcAdapter m_adapter;
    private String m_sCurrentNfcValue;
    private TextView m_nfcMessageTextView;

    private PendingIntent m_pendingIntent;
    private IntentFilter[] m_aTagFilters;

    /*
     *
     * Accessors
     *
     */

    public AndroidAirMobilityApplication getAmApplication() {
        // Casts the platform Application to CustomApplication to reach the shared object that
        // onNewIntent stores the parsed records on.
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

        this.setTitle(this.getString(R.string.read_nfc_tag));
        // Canceled is the default result, so leaving before a tag with records is read reports
        // cancellation; only onNewIntent sets OK.
        this.setResult(RESULT_CANCELED);

        String sNfcMessage = this.getString(R.string.read_nfc_description);
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            this.m_adapter = NfcAdapter.getDefaultAdapter(this);

            // An adapter that exists but is switched off is treated like no NFC: the message
            // changes, and m_adapter is nulled so onResume and onPause skip dispatch.
            if (!m_adapter.isEnabled()) {
                sNfcMessage = this.getString(R.string.nfc_not_emabled);
                this.m_adapter = null;
            }
        } else {
            sNfcMessage = this.getString(R.string.nfc_not_supported);
        }

        // Initialize PendingIntent that will be used to detect the NFC tag when the application is running
        this.m_pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Initialize a tag filter for the PendingIntent.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            filter.addDataType("*/*");
        }
        catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        this.m_aTagFilters = new IntentFilter[]{filter};

        // Initialize layout
        View layout = getLayoutInflater().inflate(R.layout.nfc_read, null);

        // Set the TextView contents
        this.m_nfcMessageTextView = (TextView) layout.findViewById(R.id.nfc_message);
        this.m_nfcMessageTextView.setText(sNfcMessage);

        this.setContentView(layout);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Disable foreground dispatch
        if (this.m_adapter != null) {
            // Foreground dispatch may be active only while the activity is resumed, so it is
            // turned off here to mirror onResume.
            this.m_adapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Enable foreground dispatch
        if (this.m_adapter != null ) {
            // Null filters and tech lists act as a wildcard, so every tag arrives as
            // ACTION_TAG_DISCOVERED while this screen is in front.
            this.m_adapter.enableForegroundDispatch(this, this.m_pendingIntent, null, (String[][])null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) { // This method gets called, when a new Intent gets associated with the current activity instance.
        // The pending intent uses FLAG_ACTIVITY_SINGLE_TOP, so a tag read while this activity is
        // on top is delivered here instead of starting a new instance.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED) ||
                intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            List<ParsedNdefRecord> records = new ArrayList<>();

            // Get the NDEF messages from the intent
            List<NdefMessage> ndefMessages = NfcUtils.getMessagesFromIntent(intent);

            if (ndefMessages != null && !ndefMessages.isEmpty()) { // verify that the Intent contained the right extra data
                for (NdefMessage message: ndefMessages) {
                    // Records from all messages on the tag are merged into one list, in message
                    // order.
                    records.addAll(NdefMessageParser.parse(message));
                }
            }

            // A tag with no NDEF data or no parsable records leaves the activity open with an
            // error, so another tag can be presented.
            if (!records.isEmpty()) {
                this.getAmApplication().setParsedNdefRecordList(records);
                this.setResult(RESULT_OK);
                this.finish();
            } else {
                // Unknown tag type
                this.displayError(this.getString(R.string.no_data_found));
            }
        }
    }

    public void displayError(String message) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.okay, null)
                .show();
    }
}
