/*
 * Lists the outbox backup files in the app's private files directory as a list and shares the
 * checked ones through a chooser as a multi-file send. fileList is built once in onCreate, and the
 * summaries are built from it in the same order. So list position i refers to fileList.get(i),
 * which the share handler relies on to map checked positions back to files. Each file is sent as a
 * FileProvider content URI, with read permission granted to the receiving app.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class OutboxRecoveryActivity extends CustomActivity {
    /*
     *
     * Properties
     *
     */

    // Collection of file backups to restore
    ArrayList<Pair<Uri, Date>> fileList = null;

    /*
     *
     * File List
     *
     */

    private ArrayList<Pair<Uri, Date>> getFileList() {
        ArrayList<Pair<Uri, Date>> returnValue = new ArrayList<Pair<Uri, Date>>();

        File appDirectory = CustomApplication.getAppContext().getFilesDir();

        Log.d("Files", "Path: " + appDirectory);

        // Get any matching files in the directory
        File[] files = appDirectory.listFiles(
                (dir, name) -> name.startsWith("outboxbackup_"));

        for (int x = 0; x < files.length; ++x) {
            // The shown date comes from lastModified, so a backup that was rewritten later shows
            // the later time.
            returnValue.add(new Pair<Uri, Date>(Uri.fromFile(files[x]), new java.util.Date(files[x].lastModified())));
        }

        return returnValue;
    }


    /*
     *
     * Overrides
     *
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Display Options
         */

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        /*
         * File List
         */

        fileList = getFileList();

        /*
         * Inflate View
         */

        LinearLayout rootLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_outboxrecovery, null);
        setContentView(rootLayout);
        rootLayout.setBackgroundColor(CustomApplication.getAmApplication().getConfigValues().appBackgroundColor());

        /*
         * File List
         */

        ArrayList<String> summaries = new ArrayList<>();

        for (Pair<Uri, Date> current : fileList) {
            // Each file gets one three-line entry in which only the date varies, so entries are
            // told apart by their timestamps.
            String currentSummary = "Outbox Item Backup" +
                    "\n" +
                    DateUtils.getDisplayDateTimeString(current.second) +
                    "\n" +
                    "Queued or orphaned outbox item";

            summaries.add(currentSummary);
        }

        ListView listView = (ListView) rootLayout.findViewById(R.id.list);
        if (listView != null) {
            listView.setBackgroundColor(CustomApplication.getAmApplication().getConfigValues().appBackgroundColor());

            int layoutResourceId = R.layout.am_checked_list_item_variable_height;

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, layoutResourceId,
                    summaries);
            listView.setAdapter(adapter);
        }

        /*
         * Share Button
         */

        Button shareButton = (Button) rootLayout.findViewById(R.id.share);
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    CustomApplication.getAmApplication().getClientIdentifier();

                    email.putExtra(Intent.EXTRA_SUBJECT, "Outbox Recovery");
                    email.putExtra(Intent.EXTRA_TITLE, "Outbox Recovery");

                    // Build set of uris
                    email.setType("text/plain");
                    ArrayList<Uri> files = new ArrayList<>();

                    ListView listView = (ListView) rootLayout.findViewById(R.id.list);
                    if (listView != null) {
                        // Get Checked Totals
                        int totalItems = listView.getCount();
                        SparseBooleanArray selectedItems = listView.getCheckedItemPositions();
                        for (int i = 0; i < totalItems; i++) {
                            if (selectedItems.get(i)) {
                                // convert file path into a content uri
                                File file = new File(fileList.get(i).first.getPath());
                                Uri uri = FileProvider.getUriForFile(OutboxRecoveryActivity.this,
                                        getPackageName(),
                                        file);
                                files.add(uri);
                            }
                        }
                    }
                    // Lets the app the user picks read the content URIs placed in EXTRA_STREAM.
                    email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

                    // Display Picker
                    startActivity(Intent.createChooser(email, "Share"));
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Group 0 items, such as the up button, close the screen; every item is reported as
        // handled.
        if (item.getGroupId() == 0) {
            // On Back, we just finish
            finish();
        }

        return true;
    }
}
