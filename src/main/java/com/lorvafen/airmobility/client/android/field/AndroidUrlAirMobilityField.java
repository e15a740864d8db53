/*
 * Shows one form field in one of two ways: a preview of an uploaded file resource, or a labelled
 * button with a prompt. Tapping the preview opens the stored document. Pressing the button does
 * one of these: saves and exits the form, launches another form, opens a local or demo file in an
 * external viewer, opens a web address, or switches the client identity and downloads the forms
 * again. getView builds the view once and caches it in m_layout until reset or exitForm clears it.
 * initialize reads the flag that the button handler checks first. doRefresh starts a background
 * form retrieval whose completion runs handleEndRetrieveForms on this field.
 */
package com.lorvafen.airmobility.client.android.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.android.activity.HomeActivity;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.background.BackgroundHandlerCompletion;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsHandler;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsRunnable;
import com.lorvafen.airmobility.client.android.service.InboxService;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.LastFieldValueStore;
import com.lorvafen.airmobility.client.android.storage.ResourceStore;
import com.lorvafen.airmobility.client.android.storage.ResourceUsageStore;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.ui.ImageResourceView;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.android.utils.FileUtils;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.UrlAirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.FormInitListener;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceIndex;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

/**
 *
 * AirMobility client
 *   URL link field.
 *   Displays a button, pressing button will open link in browser window.
 *
 */
public class AndroidUrlAirMobilityField extends UrlAirMobilityField implements AndroidAirMobilityField, FormInitListener {
    // initialize variables
    private String m_sAmDirectory = "airmobility";
    /**
     * Set only by initialize; when true, a button press saves the record and exits the form, and
     * every other button action is skipped.
     */
    private boolean m_isSaveExitButton = false;
    /**
     * Cached result of getView, which keeps returning it until exitForm clears it, or until reset
     * clears it for a field with a non-empty uploadedFileId attribute.
     */
    private View m_layout;



    /** constructor
     *
     * @param nRecordId
     * @param formId
     * @param title
     * @param showData
     */
    public AndroidUrlAirMobilityField(long nRecordId, long formId, String title, boolean	showData) {
        super(nRecordId, formId, title, showData);

    }


    /**
     * Gives the form the application context before it initializes; the cast assumes every form
     * passed here is an AndroidAirMobilityForm.
     */
    @Override
    public void beforeInitialize(AirMobilityForm form) {
        ((AndroidAirMobilityForm) form).setContext(CustomApplication.getAppContext());
    }



    @Override
    public void reset() {
        super.reset();
        // Only fields whose uploadedFileId attribute is non-empty drop the cached view on reset,
        // so the next getView builds the file preview again; button fields keep their existing
        // view.
        if (!StringUtils.isEmpty(this.getAttribute("uploadedFileId")))  m_layout = null;
    }


    @Override
    public void exitForm() {
        super.exitForm();
        // The next getView builds a new container instead of returning views created for the
        // exited form.
        m_layout = null;

    }



    @Override
    public void initialize() {

        super.initialize();

        // Reset before reading, so a missing attribute or any value other than "true" leaves the
        // flag off; the check trims and ignores case, so " TRUE " turns it on but "yes" does not.
        m_isSaveExitButton = false;
        String s = this.getAttribute("isSaveExitButton");
        if ((s != null) && (s.trim().equalsIgnoreCase("true")))  {
            m_isSaveExitButton = true;
        }

    }



    /**
     * Expects the key already prefixed as getView builds it. Takes the first record stored under
     * that key, records one "file" usage with the current date, then opens the document. A null or
     * empty collection does nothing.
     */
    public void launchResourceItem(final String uploadedFileId)   {
        ResourceStore resourceStore = new ResourceStore(((AndroidAirMobilityForm) this.getForm()).getActivity());
        List<AirMobilityResourceIndex> files = resourceStore.getResourceCollection(uploadedFileId);
        if ((files != null) && (files.size() > 0)) {
            AirMobilityResourceIndex resource = files.get(0);
            if (resource != null) ResourceUsageStore.incrementUsage(((AndroidAirMobilityForm) this.getForm()).getActivity(),  resource.id, "file", new Date(), true);
            FileUtils.openDocument(((AndroidAirMobilityForm) this.getForm()).getActivity(), resource);
        }
    }





	 /* (non-Javadoc)
     * @see com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField#getView()
	 */
    // returns the link as a view-type object
    @Override
    public View getView() {
        // Views are built once per form session, so the click handlers and looked-up widgets below
        // stay attached to this one container.
        if (m_layout != null) return m_layout;

        AmControlContainer container = ((AndroidAirMobilityForm) m_form).createControlContainer();

        // Cached before the inner view is added, because the findViewById calls below search
        // m_layout.
        m_layout = container;

        if (!StringUtils.isEmpty(m_sUploadedFileId))  {
            // uploaded file resource: show the image or a file entry
            if (StringUtils.isEmpty(m_sPrompt))  container.hidePrompt();

            // Resource records are keyed by the file id with an "r" prefix; for example, id 42 is
            // looked up as "r42".
            final String uploadedFileId = "r" + m_sUploadedFileId;
            ResourceStore resourceStore = new ResourceStore(CustomApplication.getAppContext());
            List<AirMobilityResourceIndex> files = resourceStore.getResourceCollection(uploadedFileId);
            if (files.size() > 0) {
                AirMobilityResourceIndex file = files.get(0);
                // Extension is the text after the last dot: "report.final.PDF" gives "PDF". A name
                // with no dot gives the whole name, since lastIndexOf returns -1 and the substring
                // then starts at 0.
                String fileExtension = file.local_filename.substring(file.local_filename.lastIndexOf(".")+1);

                View v;
                // check for image
                boolean isImage = false;
                // Matches JPG, PNG or GIF in any case. The image preview is used only when the
                // file is already available locally; otherwise the code falls through to the icon
                // entry below.
                if ((fileExtension.toUpperCase().equals("JPG")) || (fileExtension.toUpperCase().equals("PNG")) ||  (fileExtension.toUpperCase().equals("GIF"))) {
                    if (resourceStore.isFileAvailable(uploadedFileId)) {
                        isImage = true;
                    }
                }
                if (isImage)  {
                    // create image view
                    ImageResourceView imageView  = new ImageResourceView(((AndroidAirMobilityForm) m_form).getContext(), null);

                    v = imageView;

                    imageView.setResourceImageId(uploadedFileId);
                    imageView.setAdjustViewBounds(true);
                    // Keeps tall images from taking more than 500 dp of form height while the
                    // width adjusts to the bounds.
                    imageView.setMaxHeightDP(500);

                    container.setInnerView(v);
                    // The label is filled only for a non-empty prompt; for an empty prompt the
                    // container's prompt was already hidden above.
                    if (!StringUtils.isEmpty(m_sPrompt))  {
                        TextView textView = (TextView) m_layout.findViewById(com.lorvafen.airmobility.client.R.id.label);
                        textView.setText(Utils.configurePrompt(m_sPrompt));
                    }

                } else {
                    // Used for other file types and for images not yet stored locally: a two-line
                    // row with the record's title, description, and an icon chosen from the
                    // extension. Each widget is null-checked because the lookup searches the
                    // inflated layout.
                    v = container.setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), R.layout.icon_two_line_in_form);

                    container.hidePrompt();       // there is no label for file resources
                    TextView name = (TextView) m_layout.findViewById(R.id.Title);
                    TextView description = (TextView) m_layout.findViewById(R.id.Subtitle);
                    ImageView icon = (ImageView) m_layout.findViewById(R.id.imageView);
                    String itemTitle = file.title;
                    if (name != null) name.setText(Utils.configurePrompt(itemTitle));
                    if (description != null) description.setText(file.description);
                    if (icon != null) icon.setImageResource(IconUtils.FileExtensionToIconId(fileExtension));
                }
                // Both branches make the inner view clickable; a tap marks the field as clicked
                // and opens the resource under the prefixed key.
                v.setClickable(true);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_wasClicked = true;
                        launchResourceItem(uploadedFileId);
                    }
                });
            } else {
                // No record exists for the key, so the field is marked empty and hidden, and no
                // click handler is attached.
                m_bHideOnEmpty = true;
                m_isEmpty = true;
            }
        } else  // using hosted link instead...
        {
            int layoutResource = R.layout.am_url;
            // Tablets get their own layout; both layouts must provide the label and url_button ids
            // used below.
            if (AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm) m_form).getContext()))  layoutResource = R.layout.am_tablet_url;
            container.setInnerView(((AndroidAirMobilityForm) m_form).getLayoutInflater(), layoutResource);

            TextView textView = (TextView) m_layout.findViewById(com.lorvafen.airmobility.client.R.id.label);
            textView.setText(Utils.configurePrompt(m_sPrompt));

            // The button shows m_sUrlLabel, while the label above shows the configured prompt.
            Button button = (Button) m_layout.findViewById(com.lorvafen.airmobility.client.R.id.url_button);
            button.setText(m_sUrlLabel);

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Set before any action runs, so the field counts as clicked even if the
                    // action then fails.
                    m_wasClicked = true;

                    // run the action

                    if (m_isSaveExitButton)  {
                        // If saveRecord throws, exit is skipped and the exception text is shown as
                        // an error on the form.
                        try {
                            ((AndroidAirMobilityForm) m_form).saveRecord(true, null, null, false);
                            ((AndroidAirMobilityForm) m_form).exit(true);
                        }  catch (Exception ex)  {
                            ((AndroidAirMobilityForm) m_form).displayError(StringUtils.getErrorDisplay(ex));
                        }

                    }  else {

                        // A non-zero target form id takes priority over any URL. The form is
                        // launched from the activity of the form FormsManager reports as active,
                        // not from m_form.
                        if (m_FormId != 0) {
                            // launch form
                            MainActivity.launchForm(((AndroidAirMobilityForm) FormsManager.getActiveForm()).getActivity(), Long.toString(m_FormId), null, null);
                        } else {
                            // For "localFile", m_sUrl holds a file name relative to either the
                            // app's internal files directory (demo files) or the application file
                            // directory.
                            if ((m_sUrlType != null) && (m_sUrlType.equals("localFile")))  {  // local file indicated
                                String fullFileName = null;
                                String baseDirectory = null;

                                // check if demo
                                String s = getAttribute("isDemoFile");
                                boolean isDemoFile = false;
                                // Parsed like isSaveExitButton: trimmed and case-insensitive
                                // "true" only.
                                if ((s != null) && (s.trim().equalsIgnoreCase("true"))) {
                                    isDemoFile = true;
                                }

                                // obtain file directory
                                if (isDemoFile)  {
                                    // Demo files are stored in internal storage with a
                                    // "sample_docs_" prefix; for example, "guide.pdf" resolves to
                                    // <filesDir>/sample_docs_guide.pdf.
                                    baseDirectory = ((AndroidAirMobilityForm) m_form).getActivity().getFilesDir().getAbsolutePath();
                                    if (!baseDirectory.endsWith("/")) {
                                        baseDirectory = baseDirectory +"/";
                                    }
                                    fullFileName = baseDirectory  + "sample_docs_" + m_sUrl;
                                    File f = new File(fullFileName);
                                    // On first use, the file is copied byte by byte from the asset
                                    // "sample_docs/<name>" through openFileOutput under the same
                                    // prefixed name, so it lands at fullFileName. Any failure is
                                    // only printed.
                                    if (! f.exists()) {
                                        // try to copy file
                                        try {
                                            AssetManager am = ((AndroidAirMobilityForm) m_form).getActivity().getResources().getAssets();


                                            BufferedInputStream bis = new BufferedInputStream(am.open("sample_docs/" + m_sUrl));
                                            BufferedOutputStream bos = new BufferedOutputStream(((AndroidAirMobilityForm) m_form).getActivity().openFileOutput("sample_docs_" + m_sUrl, Activity.MODE_PRIVATE));
                                            int read = -1;


                                            while ((read = bis.read()) != -1) {
                                                bos.write(read);
                                            }
                                            bos.flush();
                                            bos.close();
                                            bis.close();
                                        } catch (Exception ex)  {
                                            ex.printStackTrace();
                                        }

                                    }
                                    // exists is checked again after the copy attempt; if the copy
                                    // failed, fullFileName becomes null and nothing below runs,
                                    // with no message shown.
                                    if (! f.exists())  fullFileName = null;  // file does not exist
                                } else {
                                    // Non-demo files come from the application file directory. If
                                    // it is null or missing, a message is shown and nothing is
                                    // opened.
                                    File file = AndroidAirMobilityApplication.getAmFileDirectory(false);
                                    if ((file != null) && (file.exists()))  {
                                        baseDirectory = file.getPath();
                                        if (!baseDirectory.endsWith("/")) {
                                            baseDirectory = baseDirectory +"/";
                                        }
                                        fullFileName = baseDirectory  + m_sUrl;
                                    } else {
                                        // unable to read file
                                        ((AndroidAirMobilityForm) m_form).displayMessage(CustomApplication.getAppContext().getString(R.string.view_file), CustomApplication.getAppContext().getString(R.string.no_read_file), null);
                                        fullFileName = null;
                                    }
                                }

                                if (! StringUtils.isEmpty(fullFileName))  {
                                    File targetFile = new File(fullFileName);
                                    if ((targetFile != null) && (targetFile.exists())) {
                                        // The MIME type is guessed from the file name alone and
                                        // can be null for an unrecognised extension; the intent is
                                        // still sent.
                                        String mimeType = URLConnection.guessContentTypeFromName(fullFileName);
                                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                                        // A content URI from the app's FileProvider, which the viewer is allowed to read.
                                        newIntent.setDataAndType(FileProvider.getUriForFile(CustomApplication.getAppContext(), CustomApplication.getAppContext().getPackageName(), targetFile), mimeType);
                                        // Lets the receiving viewer read the content URI without
                                        // any storage permission of its own.
                                        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        try {
                                            ((AndroidAirMobilityForm) m_form).getActivity().startActivity(newIntent);
                                        } catch (ActivityNotFoundException e) {
                                            // No installed application can open this document type.
                                            ((AndroidAirMobilityForm) m_form).displayMessage(CustomApplication.getAppContext().getString(R.string.view_file), CustomApplication.getAppContext().getString(R.string.no_read_file), null);
                                        }
                                    } else {
                                        ((AndroidAirMobilityForm) m_form).displayMessage(CustomApplication.getAppContext().getString(R.string.view_file), fullFileName + CustomApplication.getAppContext().getString(R.string.file_no_exist), null);
                                    }
                                }

                            } else {  // online url
                                int pos = 7;
                                if (m_sUrl.startsWith("https://")) {
                                    pos = 8;
                                }
                                String target = m_sUrl.substring(pos);
                                // check for change identity tag
                                if ((target.startsWith("##$$")) && (m_sUrl.length() == (pos+14))) {
                                    // identity change found, get identity value
                                    final String useId = target.substring(4);
                                    // confirm change of identity
                                    new AlertDialog.Builder(((AndroidAirMobilityForm) m_form).getContext())
                                            .setMessage(CustomApplication.getAppContext().getString(R.string.switch_identity, m_sUrlLabel))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                // Confirming stores the new client identifier and
                                                // then reloads the forms for it; choosing No just
                                                // closes the dialog.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // switch identity
                                                    CustomApplication.getAmApplication().setClientIdentifier(useId);
                                                    doRefresh();
                                                }
                                            })
                                            .setNegativeButton(R.string.no, null)
                                            .show();
                                    // Returns so the tag URL is never passed to the browser.
                                    return;
                                }
                                // for http and everything else
                                // open url in browser...
                                AndroidServerUtils.openUrl(((AndroidAirMobilityForm) m_form).getActivity(), m_sUrl);
                            }
                        }
                    }
                }
            });
        }

        return m_layout;
    }



    /**
     * Runs when form retrieval completes. It flags home content as changed and, if a MainActivity
     * instance exists, posts a main menu update to its UI thread, since views must be changed
     * there.
     */
    public void handleEndRetrieveForms(boolean isManual, String message)  {
        HomeActivity.contentUpdate = true;
        final MainActivity mainActivity = MainActivity.getLastInstance();
        if (mainActivity != null) {

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.updateMainMenu();
                }
            });

        }
        // A trimmed, case-insensitive "true" for manualSubmissions runs the manual outbox check;
        // any other value, or no value, starts the outbox service.
        String config = CustomApplication.getAmApplication().getConfigValues().getValue("manualSubmissions");
        if ((config != null) && (config.trim().equalsIgnoreCase("true"))) {
            MainActivity.doManualOutboxCheck(null, null);
        } else {
            OutboxService.startOutboxService(((AndroidAirMobilityForm) m_form).getActivity());
        }
        // Inbox processing and the return home happen only for a manual retrieval; the outbox step
        // and the location service run either way.
        if (isManual) InboxService.processManually(((AndroidAirMobilityForm) m_form).getActivity());

        // run geo location service to grab current location
        MainActivity.startLocationService(((AndroidAirMobilityForm) m_form).getActivity());
        if (isManual) HomeActivity.goHome();
    }



    /**
     * Called after an identity switch. Stored last field values are removed before retrieval
     * starts, so values saved under the previous identity are gone before the new forms arrive.
     */
    public void doRefresh() {
        // Remove local values
        LastFieldValueStore lastFieldValueStore = new LastFieldValueStore(CustomApplication.getAppContext());
        lastFieldValueStore.removeLocalValues();
        RetrieveFormsHandler backgroundHandler = new RetrieveFormsHandler(((AndroidAirMobilityForm) m_form).getActivity(), new BackgroundHandlerCompletion() {
            @Override
            public void CompletionHandler(boolean isManual, String message) {
                handleEndRetrieveForms(isManual, message);
            }
        });
        // The handler is passed into the runnable so the runnable can report back through the
        // completion set above, which calls handleEndRetrieveForms.
        backgroundHandler.begin(new RetrieveFormsRunnable(CustomApplication.getAppContext(), CustomApplication.getAmApplication(), this, backgroundHandler));
    }




	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField#restoreState(android.os.Bundle)
	 */
    @Override
    public void restoreState(Bundle state) {
        // nothing is kept

    }

	/* (non-Javadoc)
     * @see com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField#saveState(android.os.Bundle)
	 */
    @Override
    public void saveState(Bundle state) {
        // nothing is kept

    }





}
