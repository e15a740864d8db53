/*
 * Builds and runs the settings screen: a list of rows whose taps open other screens, show dialogs
 * or flip stored switches. onCreate gives each row an Id equal to its insertion index and stores
 * that Id in a field, so onItemClick and switchChanged dispatch on Id rather than list position.
 * Changing the account goes through askForId, which sets a provisional identifier and password,
 * then retrieveForms. handleEndRetrieveForms either saves or reverts those credentials and
 * restarts the outbox, inbox and location work. The static helpers askForId, displayError and
 * xxxupdateContentForIdChange need no instance of this screen.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.AndroidConfigValues;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.background.BackgroundHandlerCompletion;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsHandler;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsRunnable;
import com.lorvafen.airmobility.client.android.service.EmergencyAlertService;
import com.lorvafen.airmobility.client.android.service.InboxService;
import com.lorvafen.airmobility.client.android.service.LocationService;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.FormStore;
import com.lorvafen.airmobility.client.android.storage.GpsStatusStore;
import com.lorvafen.airmobility.client.android.storage.GpsStore;
import com.lorvafen.airmobility.client.android.storage.GuidStore;
import com.lorvafen.airmobility.client.android.storage.LastFieldValueStore;
import com.lorvafen.airmobility.client.android.storage.NewsItemStore;
import com.lorvafen.airmobility.client.android.storage.OutboxStatusStore;
import com.lorvafen.airmobility.client.android.storage.OutboxStore;
import com.lorvafen.airmobility.client.android.storage.PhotoStore;
import com.lorvafen.airmobility.client.android.storage.ResourceCategoryStore;
import com.lorvafen.airmobility.client.android.storage.ResourceStore;
import com.lorvafen.airmobility.client.android.storage.SavedRecordStore;
import com.lorvafen.airmobility.client.android.storage.WhittledValuesStore;
import com.lorvafen.airmobility.client.android.ui.IconTwoLineListAdapter;
import com.lorvafen.airmobility.client.android.ui.IconTwoLineListItem;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.android.utils.WhereClause;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.FormInitListener;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Acts as the list's click listener, the adapter's switch listener and the form-init listener
 * handed to the form download runnable.
 */
public class SettingsActivity extends CustomActivity implements AdapterView.OnItemClickListener, IconTwoLineListAdapter.SwitchChangeListener, FormInitListener {

    /**
     * Built in onCreate over the combined menu; updateClientId calls notifyDataSetChanged on it
     * after editing the account row.
     */
    private IconTwoLineListAdapter m_adapter;
    private ListView m_settingsListView;

    /**
     * Set only when the account row is added, that is when hideIdEntry is false; otherwise it
     * stays null and updateClientId does nothing.
     */
    private IconTwoLineListItem m_IdSettingItem;

    /**
     * These Id fields start at -1 and are filled in onCreate with the row's insertion index; a
     * field whose row is not added keeps -1.
     */
    private int m_iOutboxMenuItem = -1;
    private int m_iRefreshFormsMenuItem = -1;
    private int m_iAboutMenuItem = -1;
    private int m_iPrivacyMenuItem = -1;
    private int m_iDiagnosticsMenuItem = -1;
    private int m_iEditIdMenuItem = -1;
    private int m_backgroundDownloadsItem = -1;
    private int m_iGpsLogMenuItem = -1;
    private int m_iOptionsMenuItem = -1;
    private int m_submissionConfirmationsItem = -1;
    private int m_outboxRecoveryItem = -1;
    private int m_skipReviewItem = -1;
    private int m_refreshItem = -1;

    /**
     * True only when the config value interfaceStyle equals msTile; it picks colours, icons,
     * tinting and where the refresh row goes.
     */
    private boolean useNewUI = false;

    private IconTwoLineListItem m_BackgroundDownloadsSettingItem;

    /**
     * Runs before a downloaded form is initialised and hands it this activity as its Android
     * context; retrieveForms passes this as the listener.
     */
    @Override
    public void beforeInitialize(AirMobilityForm form) {
	((AndroidAirMobilityForm) form).setContext(this);
    }

    /**
     * Writes prepend, item and append into sb in that order, skipping a null prepend or append;
     * the item is always appended.
     */
    private void Append(StringBuffer sb, String prepend, String item, String append) {
	if ((prepend != null))
	    sb.append(prepend);
	sb.append(item);
	if ((append != null))
	    sb.append(append);
    }

    /**
     * Returns the given list unchanged if it exists; otherwise builds a full-size list that
     * reports taps to this activity. Its footer is an empty View, so a tap on it does not yield an
     * IconTwoLineListItem and onItemClick returns at once.
     */
    private ListView CreateListViewIfNeeded(ListView listView) {
	if (listView != null)
	    return listView;
	listView = new ListView(this);
        ViewGroup.LayoutParams listViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        listView.setLayoutParams(listViewParams);
	listView.setOnItemClickListener(this);
	listView.addFooterView(new View(this));
	return listView;
    }

    /**
     * Shows an information dialog whose only button closes it with no other action.
     */
    public void displayMessage(String title, String message) {
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
		})
            .show();
    }



    /**
     * Picks the text by count: 0 gives outbox_empty, 1 gives outbox_one, and any other count such
     * as 5 is put into the outbox_count_text format string.
     */
    protected void displayOutboxStatus(int numElements) {
	StringBuffer buffer = new StringBuffer();
	if (numElements == 0)
	{
	    buffer.append(this.getString(R.string.outbox_empty));
	}
	else if (numElements == 1)
	{
	    buffer.append(this.getString(R.string.outbox_one));
	}
	else
	{
	    buffer.append(String.format(this.getString(R.string.outbox_count_text), numElements));
	}
        displayMessage(this.getString(R.string.outbox_status), buffer.toString());
    }

    private void showOutboxMessage() {

	// The submit options are only offered if the config property manualSubmissions is true
	OutboxStore outboxStore = new OutboxStore(CustomApplication.getAppContext());
	// Final so the dialog listener below can report the count as it was when the dialog opened.
	final int numElements = outboxStore.size();
	String manualSubmissionsValue = CustomApplication.getAmApplication().getConfigValues().getValue("manualSubmissions");

	// The value is trimmed and compared without case, so " TRUE " counts; with an empty outbox the
	// status is shown even when manual submissions are on.
	if (numElements > 0 && manualSubmissionsValue != null && manualSubmissionsValue.trim().equalsIgnoreCase("true"))
	{
		AlertDialog.Builder ad =  new AlertDialog.Builder(this);
		ad.setTitle(R.string.outbox_name);
		final String [] itemOptions = { this.getString(R.string.submit_now),
						this.getString(R.string.submit_now_description)};

		ad.setItems( itemOptions,new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int selected)
		    {
			// Index 0 is the submit-now entry and index 1 the description entry, which only shows
			// the status.
			if (selected == 0)
			{
			    OutboxService.processManually(CustomApplication.getAppContext());
			}
			else if (selected == 1)
			{
			    displayOutboxStatus(numElements);
			}
		    }

		});

		AlertDialog optionsMenu = ad.create();
		optionsMenu.show();

	}
	else
	{
	    this.displayOutboxStatus(numElements);
	}
    }

    protected void launchAboutPage() {
	Intent launchAbout = new Intent(Intent.ACTION_MAIN);
	launchAbout = new Intent(this, AboutActivity.class);
	startActivity(launchAbout);
    }

    protected void launchPrivacyPage() {
	Intent launchPrivacy = new Intent(Intent.ACTION_MAIN);
	launchPrivacy = new Intent(this, PrivacyActivity.class);
	startActivity(launchPrivacy);
    }

    protected void launchDiagnosticsPage() {
	Intent launchDiagnostics = new Intent(Intent.ACTION_MAIN);
	launchDiagnostics = new Intent(this, DiagnosticsActivity.class);
	startActivity(launchDiagnostics);
    }

    protected void launchOutboxRecoveryPage() {
	Intent launchOutboxRecovery = new Intent(Intent.ACTION_MAIN);
	launchOutboxRecovery = new Intent(this, OutboxRecoveryActivity.class);
	startActivity(launchOutboxRecovery);
    }

    /**
     * Footer and header rows are skipped by the instanceof check; the rest are matched by Id,
     * which survives the sort in onCreate even though positions do not.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	if (!(parent.getItemAtPosition(position) instanceof IconTwoLineListItem))
	    return;
	IconTwoLineListItem item = (IconTwoLineListItem) parent.getItemAtPosition(position);

	if (item.Id == m_iOutboxMenuItem)
	{
	    showOutboxMessage();
	}
	else if (item.Id == m_iAboutMenuItem)
	{
	    launchAboutPage();
	}
	else if (item.Id == m_refreshItem)
	{
	   deferRefresh();

	}
	else if (item.Id == m_iPrivacyMenuItem)
	{
	    launchPrivacyPage();
	}
	else if (item.Id == m_iDiagnosticsMenuItem)
	{
	    launchDiagnosticsPage();
	}
	else if (item.Id == m_outboxRecoveryItem)
	{
	    launchOutboxRecoveryPage();
	}
	else if (item.Id == m_iEditIdMenuItem)
	{
	    // Offers a Cancel button; on a sign-in the new id is shown at once and forms are fetched,
	    // and the fetch result decides whether it is kept.
	    SettingsActivity.askForId(true, this, this, new idCompletion() {
		    public void completion(boolean accepted) {
			if (!accepted)
			    return;
			updateClientId();
			retrieveForms(CustomApplication.getAppContext());
		    }
		});
	}
	else if (item.Id == m_iGpsLogMenuItem) {
	    GpsStatusStore gpsStatusStore = new GpsStatusStore(CustomApplication.getAppContext());
	    String gpsLog = gpsStatusStore.getDisplay();
	    // An empty log is replaced by the no_entries text so the dialog is never blank.
	    if (StringUtils.isEmpty(gpsLog))
		gpsLog = this.getString(R.string.no_entries);
	    displayMessage("GPS Log", gpsLog);
	}
	else if (item.Id == m_iOptionsMenuItem) {
	    // Dialog 1 is built by onCreateDialog through showMinimalOptions.
	    showDialog(1);
	}
	else if (item.Id == m_backgroundDownloadsItem) {
	    // The three switch rows only flip the switch in the tapped view; the stored value is
	    // written in switchChanged.
	    if (v != null) {
		IconTwoLineListAdapter.toggleSwitch(item, v);
	    }
	}
	else if (item.Id == m_submissionConfirmationsItem) {
	    if (v != null) {
		IconTwoLineListAdapter.toggleSwitch(item, v);
	    }
	}
	else if (item.Id == m_skipReviewItem) {
	    if (v != null) {
		IconTwoLineListAdapter.toggleSwitch(item, v);
	    }
	}
    }

    /**
     * Instance form that uses this activity as the dialog context.
     */
    public void displayError(String message) {
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.error)
            .setMessage(message)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
		})
            .show();
    }

    /**
     * Static form for callers without an instance, such as askForId, which passes the context it
     * was given.
     */
    public static void displayError(Context context, String message) {
        new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.error)
            .setMessage(message)
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
		    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
            .show();
    }

    /**
     * Makes a new random GUID and stores it before clearing the stores, then starts the emergency
     * alert service and drops the in-memory form collection so it is not served from memory after
     * formStore is cleared.
     */
    public static void xxxupdateContentForIdChange() {

	// this method is used to reset all the data when the id changes
	UUID guid = UUID.randomUUID();
	GuidStore guidStore = new GuidStore(CustomApplication.getAppContext());
	guidStore.setGuid(guid.toString());

	EmergencyAlertService.startEmergencyService(CustomApplication.getAppContext());
	CustomApplication.getAmApplication().setFormCollection(null);
	FormStore formStore = new FormStore(CustomApplication.getAppContext());
	formStore.clear();

	ResourceCategoryStore resourceCategoryStore = new ResourceCategoryStore(CustomApplication.getAppContext());
	resourceCategoryStore.clear();
	ResourceStore resourceStore = new ResourceStore(CustomApplication.getAppContext());
	resourceStore.clear();
	NewsItemStore newsItemStore = new NewsItemStore(CustomApplication.getAppContext());
	newsItemStore.clear();

	OutboxStore outboxStore = new OutboxStore(CustomApplication.getAppContext());
	outboxStore.clear();
	OutboxStatusStore outboxStatusStore = new OutboxStatusStore(CustomApplication.getAppContext());
	outboxStatusStore.clear();
	OutboxStatusStore outboxImagesStore = new OutboxStatusStore(CustomApplication.getAppContext());
	outboxImagesStore.clear();
        PhotoStore photoStore = new PhotoStore(CustomApplication.getAppContext());
	// Photos are purged with a where clause instead of clear, removing rows whose photo_id is not
	// null.
	photoStore.purge(new WhereClause("photo_id is not null"));
	GpsStore gpsStore = new GpsStore(CustomApplication.getAppContext());
	gpsStore.clear();
	GpsStatusStore gpsStatusStore = new GpsStatusStore(CustomApplication.getAppContext());
	gpsStatusStore.clear();

	LastFieldValueStore lastFieldValueStore = new LastFieldValueStore(CustomApplication.getAppContext());
	lastFieldValueStore.clear();

	WhittledValuesStore whittledValuesStore = new WhittledValuesStore(CustomApplication.getAppContext());
	whittledValuesStore.clear();

	SavedRecordStore savedRecordStore = new SavedRecordStore(CustomApplication.getAppContext());
	savedRecordStore.clear();

	// Location tracking is restarted last, after the GPS stores were emptied, using the most
	// recent main activity instance.
	MainActivity.startLocationService(MainActivity.getLastInstance());
    }



    /**
     * Copies the current client identifier into the account row's subtitle and redraws the list;
     * it is a no-op when the account row was hidden.
     */
    public void updateClientId() {
	if (m_IdSettingItem != null) {
	    CustomApplication.getAmApplication().getClientIdentifier();
	    m_IdSettingItem.Subtitle = CustomApplication.getAmApplication().getClientIdentifier();
	    m_adapter.notifyDataSetChanged();
	}
    }


    /**
     * Settles the provisional credentials set by askForId: a failure shows the error and reverts,
     * a success with a message shows it and also reverts, and only a success with an empty message
     * saves both id and password.
     */
    public void handleEndRetrieveForms(boolean success, String message) {
	if (!success) {
	    displayError(message);
	    CustomApplication.getAmApplication().revertClientIdentifier();
	    CustomApplication.getAmApplication().revertClientPassword();
	} else if (!StringUtils.isEmpty(message)) {
	    displayMessage(message);
	    CustomApplication.getAmApplication().revertClientIdentifier();
	    CustomApplication.getAmApplication().revertClientPassword();
	} else {
	    CustomApplication.getAmApplication().saveClientIdentifier();
	    CustomApplication.getAmApplication().saveClientPassword();
	}
	// The account row shows the id kept, not a reverted one.
	updateClientId();
	// Flags the home screen to reload its content.
	HomeActivity.contentUpdate = true;

	updateAppColor();

	final MainActivity mainActivity = MainActivity.getLastInstance();
	if (mainActivity != null) {
	    // The main menu is rebuilt on the main activity's UI thread because this may run from the
	    // download's completion callback.
	    mainActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			mainActivity.updateMainMenu();
		    }
		});
	}

        	// The outbox is only checked manually if the config property manualSubmissions is true
       String manualSubmissionsValue = CustomApplication.getAmApplication().getConfigValues().getValue("manualSubmissions");
	// Same trimmed, case-insensitive test as showOutboxMessage: with manual submissions the outbox
	// is checked once, otherwise the outbox service is started.
	if (manualSubmissionsValue != null && manualSubmissionsValue.trim().equalsIgnoreCase("true"))
	{
	    MainActivity.doManualOutboxCheck(null, null);
	}
	else
	{
	    OutboxService.startOutboxService(this);
	}

	// Inbox processing and the switch to home run whenever success is true, including the case
	// above where a message was shown and the credentials reverted.
	if (success)
	    InboxService.processManually(this);

	MainActivity.startLocationService(this);
	if (success) {
	    runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
	            // Switch to the home view so that the new information is shown
                HomeActivity.goHome();
		    }
		});
	}
    }

   /**
    * Removes the locally kept last field values first, then creates the handler before the
    * runnable because the runnable takes the handler. This activity serves as both the context and
    * the form-init listener, and the handler's completion is routed to handleEndRetrieveForms.
    */
   public void retrieveForms(Context context) {
	// Clear the locally stored last field values before retrieving the forms
	LastFieldValueStore lastFieldValueStore = new LastFieldValueStore(SettingsActivity.this);
	lastFieldValueStore.removeLocalValues();

	RetrieveFormsHandler retrieveFormsHandler = new RetrieveFormsHandler(this, new BackgroundHandlerCompletion() {
            public void CompletionHandler(boolean success, String message) {
        	handleEndRetrieveForms(success, message);
                  }
    	});
	RetrieveFormsRunnable runnable = new RetrieveFormsRunnable(this, CustomApplication.getAmApplication(), this, retrieveFormsHandler);
	retrieveFormsHandler.begin(runnable);
    }

    // Run the refresh shortly after the click
    private void deferRefresh() {
	// A Handler created here posts to the looper of the current thread, the UI thread for a list
	// tap, and runs the fetch about 10 milliseconds later.
	Handler delayHandler = new Handler();
	delayHandler.postDelayed(new Runnable() {
		@Override
		public void run() {
		    retrieveForms(CustomApplication.getAppContext());
		}
	    }, 10);
    }

    /**
     * Callers get true after a valid sign-in has set the identifier and password, and false when
     * the right-hand button closed the dialog.
     */
    public interface idCompletion {
	public void completion(boolean changed);
    }

    /**
     * The dialog itself is never cancelable by the back key; the cancelable argument only picks
     * the right-hand button text. For example, cancelable false with askForRealId and
     * defaultToDemoId true shows go_to_app; with either of those false it shows exit.
     */
    public static void askForId(final boolean cancelable, final Activity activity, final Context context, final idCompletion completion) {

	AlertDialog.Builder idBox = new AlertDialog.Builder(context).setTitle(R.string.appTitle);
	final AlertDialog id_box = idBox.setCancelable(false).create();
	// Keeps the soft keyboard up while the dialog is shown so the id can be typed right away.
	id_box.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	Boolean usePasswordLogin = CustomApplication.getAmApplication().getConfigValues().getBooleanValue("passwordLogin", false);
	CustomApplication.getAmApplication().getConfigValues().getBooleanValue("useAccessCodeText", false).booleanValue();

	LayoutInflater factory = activity.getLayoutInflater();
	// passwordLogin picks the credentials layout; otherwise the id-only layout is used and the id
	// field accepts only unsigned digits with a decimal point.
	final View idEntryView = factory.inflate(usePasswordLogin ? R.layout.login_credentials : R.layout.id_edit, null);
	final EditText editTextId = (EditText) idEntryView.findViewById(R.id.edit_text_id);
	final EditText editTextPassword = (EditText) idEntryView.findViewById(R.id.edit_text_password);
	if (!usePasswordLogin)
	    editTextId.setKeyListener(new DigitsKeyListener(false, true));
    TextView txtUserPrompt = (TextView) idEntryView.findViewById(R.id.user_id_prompt);
	if (txtUserPrompt != null)
	    txtUserPrompt.setText(R.string.access_code_text);
	if (editTextId != null)
	    editTextId.setHint(R.string.access_code_hint);

	// demoId is the empty string unless defaultToDemoId is true, in which case it is the
	// configured demoId value; it is used below to keep the demo id out of the field.
	final String demoId = CustomApplication.getAmApplication().getConfigValues().getBooleanValue("defaultToDemoId", false) == false ? "" : CustomApplication.getAmApplication().getConfigValues().getValue("demoId");
	boolean offerDemoButton = CustomApplication.getAmApplication().getConfigValues().getBooleanValue("askForRealId", false) && CustomApplication.getAmApplication().getConfigValues().getBooleanValue("defaultToDemoId", false);

	Button leftdialog = (Button) idEntryView.findViewById(R.id.id_edit_left_button);
	leftdialog.setText(R.string.sign_in);
	leftdialog.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
                    String userId = editTextId.getText().toString();

		    // An empty entry shows an error and leaves the dialog open for another try.
		    if (StringUtils.isEmpty(userId)) {
			SettingsActivity.displayError(context, context.getString(R.string.no_empty_id));
			return;
		    }
		    Map shortIdMap = CustomApplication.getAmApplication().getConfigValues().getMapValue("shortIdsToLongIds");
		    // A short id with a non-empty mapping is swapped for its long id before validation; an
		    // entry with no mapping is validated as typed.
		    if (!shortIdMap.isEmpty()) {
			String mappedId = (String) shortIdMap.get(userId);
			if (!StringUtils.isEmpty(mappedId))
			    userId = mappedId;
		    }

		    if (!CustomApplication.getAmApplication().isValidIdNumber(userId)) {
			SettingsActivity.displayError(context, context.getString(R.string.invalid_id));
			return;
		    }


		    // The dialog closes only after the id passes both checks; the credentials set next are
		    // provisional until handleEndRetrieveForms saves or reverts them.
		    id_box.dismiss();

		    CustomApplication.getAmApplication().setClientIdentifier(userId);
                    // Without password login, or with no password field in the layout, the stored
                    // password becomes the empty string.
                    String userPassword = "";
                    if (usePasswordLogin && editTextPassword != null) {
        	        userPassword = editTextPassword.getText().toString();
           	    }
                    CustomApplication.getAmApplication().setClientPassword(userPassword);

		    if (completion != null)
			completion.completion(true);
		}
	    });

	int idButtonText = (cancelable) ? R.string.cancel : ((offerDemoButton) ? R.string.go_to_app : R.string.exit);
	Button rightdialog = (Button) idEntryView.findViewById(R.id.id_edit_right_button);
	rightdialog.setText(idButtonText);
	rightdialog.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    id_box.dismiss();
		    if (completion != null)
			completion.completion(false);
		}
	    });

	// The register and recover buttons exist only in some layouts, so each is wired only if found;
	// both build their URL from whatever is typed at tap time.
	Button button_register = (Button) idEntryView.findViewById(R.id.register_button);
	if (button_register != null) {
	    button_register.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			String userId = editTextId.getText().toString();
			AndroidServerUtils.openUrl(activity, true, CustomApplication.getAmApplication().getUserRegisterUrl(userId));
		    }
		});
	}
	Button button_recover = (Button) idEntryView.findViewById(R.id.recover_button);
	if (button_recover != null) {
	    button_recover.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			String userId = editTextId.getText().toString();
			AndroidServerUtils.openUrl(activity, true, CustomApplication.getAmApplication().getUserRecoverUrl(userId));
		    }
		});
	}

	String storedId = CustomApplication.getAmApplication().getClientIdentifier();
	// An empty stored id or the demo id leaves the field blank; a real id is filled in and fully
	// selected so typing replaces it.
	if (StringUtils.isEmpty(storedId) || storedId.equals(demoId)) {
            editTextId.setText("");
	} else {
	    editTextId.setText(storedId);
	    editTextId.setSelection(0, storedId.length());
	}

	// The view is attached, and the id field made focusable and focused, before show so the
	// keyboard opens on that field.
	id_box.setView(idEntryView);
	editTextId.setFocusableInTouchMode(true);
        editTextId.setFocusable(true);
	editTextId.requestFocus();
	id_box.show();
    }



    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 1 is handled; the save and cancel buttons call removeDialog(1), so the next
        // showDialog(1) rebuilds it from current config values.
        switch(id) {
        case 1:
	    return showMinimalOptions();
        default:
	    return super.onCreateDialog(id);
        }
    }

    public void displayMessage(String message) {
        displayMessage(this.getString(R.string.appTitle), message);
    }

    /**
     * Stops the location service, then builds the photo size dialog with a spinner of Small,
     * Medium and Large.
     */
    private Dialog showMinimalOptions() {
	Context context = CustomApplication.getAppContext();

        Intent intent = new Intent(context, LocationService.class);
        stopService(intent);

	String photoSizeConfigValue = CustomApplication.getAmApplication().getConfigValues().getValue("photoSize");

	LayoutInflater factory = getLayoutInflater();
	final View minimalOptionsView = factory.inflate(R.layout.minimal_options, null);
	final Spinner photoSizeSpinner = (Spinner)minimalOptionsView.findViewById(R.id.options_photo_size_spinner);
	List<String> spinnerChoices = new ArrayList<String>();
	spinnerChoices.add("Small");
	spinnerChoices.add("Medium");
	spinnerChoices.add("Large");
	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerChoices);
	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	photoSizeSpinner.setAdapter(spinnerArrayAdapter);
	// Maps the stored photoSize to a spinner index; a missing or unknown value, like a matching
	// Medium, selects index 1.
	int index = 1;
	if ("Small".equals(photoSizeConfigValue))
	    index = 0;
	else if ("Medium".equals(photoSizeConfigValue))
	    index = 1;
	else if ("Large".equals(photoSizeConfigValue))
	    index = 2;
	photoSizeSpinner.setSelection(index);

        Button save = (Button)minimalOptionsView.findViewById(R.id.options_save_button);
        save.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Vector<String[]> optionsValues = new Vector<String[]>();
		    int selectedItemId = photoSizeSpinner.getSelectedItemPosition();
		    // Positions 0, 1 and 2 map back to Small, Medium and Large; any other position, such
		    // as -1 with nothing selected, saves Medium.
		    String valueToSave = "Medium";
		    switch (selectedItemId) {
		    case 0:
			valueToSave = "Small";
			break;
		    case 1:
			valueToSave = "Medium";
			break;
		    case 2:
			valueToSave = "Large";
			break;
		    }
                    // The update takes a list of key/value pairs; here it holds only the photoSize
                    // pair.
                    optionsValues.addElement(new String[] {"photoSize", valueToSave});
                    ((AndroidConfigValues)CustomApplication.getAmApplication().getConfigValues()).update(optionsValues, CustomApplication.getAppContext());
                    removeDialog(1);
                }
	});

        Button cancel = (Button)minimalOptionsView.findViewById(R.id.options_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    removeDialog(1);
                }
            });
        return new AlertDialog.Builder(this).setTitle("Options").setView(minimalOptionsView).create();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Only the exact value msTile switches to the new style; an empty or other value keeps the
	// classic look.
	String uiStyle = CustomApplication.getAmApplication().getConfigValues().getValue("interfaceStyle");
	useNewUI = !StringUtils.isEmpty(uiStyle) && uiStyle.equals("msTile");

	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	getSupportActionBar().setHomeButtonEnabled(true);
	LayoutInflater factory = getLayoutInflater();
	LinearLayout contentView = (LinearLayout) factory.inflate(R.layout.activity_settings, null);

	setContentView(contentView);

	if (useNewUI) {
	    contentView.setBackgroundColor(Color.parseColor("#f1f0ee"));
	} else {
	    contentView.setBackgroundColor(CustomApplication.getAmApplication().getConfigValues().appBackgroundColor());
	}

	List<IconTwoLineListItem> mainMenuItems = new ArrayList<IconTwoLineListItem>();
        AndroidAirMobilityApplication app = CustomApplication.getAmApplication();

       	Integer iconTintColor = (useNewUI ? Color.parseColor("#b4b4b4"): null);
	Boolean backgroundDownloads = app.getConfigValues().getBooleanValue("backgroundDownloads", true);

	// Each row's Id is the list size just before it is added, so Ids run 0, 1, 2 in insertion
	// order and stay unique. For example, with hideIdEntry true and DocAndGPS false, options gets
	// 4 and privacy 6.
	int newMenuItemId = 0;
	newMenuItemId = mainMenuItems.size();
	m_backgroundDownloadsItem = newMenuItemId;
	// This constructor form, like the skip-review and confirmation rows, passes true and an
	// initial state, making the row a switch that starts from the stored config value.
	mainMenuItems.add(new IconTwoLineListItem(this.getString(R.string.background_downloads), this.getString(R.string.background_downloads_subtitle), false, IconUtils.SettingToIconId(useNewUI ? 15 : 13), newMenuItemId, null, false, true, backgroundDownloads, iconTintColor));

	newMenuItemId = mainMenuItems.size();
	m_iOutboxMenuItem = newMenuItemId;
	mainMenuItems.add(new IconTwoLineListItem(this.getString(R.string.outbox_name), this.getString(R.string.outbox_description), false, IconUtils.SettingToIconId(useNewUI ? 19 : 5), m_iOutboxMenuItem, null, false, iconTintColor));
	newMenuItemId = mainMenuItems.size();
	m_iAboutMenuItem = newMenuItemId;
	String aboutText = app.getClientVersion() + ", " + this.getString(R.string.about_description);
        mainMenuItems.add(new IconTwoLineListItem(this.getString(R.string.about_name), aboutText, false, (useNewUI ? IconUtils.SettingToIconId(14) : IconUtils.SettingToIconId(1)), m_iAboutMenuItem, null, false, iconTintColor));
	newMenuItemId = mainMenuItems.size();
	m_iDiagnosticsMenuItem = newMenuItemId;
	mainMenuItems.add(new IconTwoLineListItem(this.getString(R.string.diagnostics_name), this.getString(R.string.diagnostics_description), false, (useNewUI ? IconUtils.SettingToIconId(16) : IconUtils.SettingToIconId(9)), m_iDiagnosticsMenuItem, null, false, iconTintColor));
	// The account item is only shown when the config property hideIdEntry is not set

        if(!CustomApplication.getAmApplication().getConfigValues().getBooleanValue("hideIdEntry", false)) {
	    newMenuItemId = mainMenuItems.size();
	    m_iEditIdMenuItem = newMenuItemId;
	    String clientId = CustomApplication.getAmApplication().getClientIdentifier();
	    // The row is kept in m_IdSettingItem so updateClientId can change its subtitle later.
	    mainMenuItems.add(m_IdSettingItem = new IconTwoLineListItem(this.getString(R.string.account_settings), clientId, true, (useNewUI ? IconUtils.SettingToIconId(17) : IconUtils.SettingToIconId(3)), m_iEditIdMenuItem, null, false, iconTintColor));
	}


	CustomApplication amApp = (CustomApplication)this.getApplication();

	if (CustomApplication.getAmApplication().getBoolConfigValue("DocAndGPS")) {
	    newMenuItemId = mainMenuItems.size();
	    m_iGpsLogMenuItem = newMenuItemId;
	    mainMenuItems.add(new IconTwoLineListItem(this.getString(R.string.gps_name), this.getString(R.string.gps_description), false, (useNewUI ? IconUtils.iconIdNumbers[6]: IconUtils.SettingToIconId(4)), m_iGpsLogMenuItem, null, false, iconTintColor));
	}
	newMenuItemId = mainMenuItems.size();
	m_iOptionsMenuItem = newMenuItemId;
	mainMenuItems.add(new IconTwoLineListItem(this.getString(R.string.options_name), this.getString(R.string.options_description), false, (useNewUI ? IconUtils.iconIdNumbers[822]: IconUtils.SettingToIconId(2)), m_iOptionsMenuItem, null, false, iconTintColor));

	newMenuItemId = mainMenuItems.size();
	m_outboxRecoveryItem = newMenuItemId;
    mainMenuItems.add(new IconTwoLineListItem("Outbox Recovery", "Recover orphaned outbox items", false, (useNewUI ? IconUtils.SettingToIconId(18) : IconUtils.SettingToIconId(1)), m_outboxRecoveryItem, null, false, iconTintColor));

	newMenuItemId = mainMenuItems.size();
	m_iPrivacyMenuItem = newMenuItemId;
	mainMenuItems.add(new IconTwoLineListItem(this.getString(R.string.privacy_name), this.getString(R.string.privacy_description), false, (useNewUI ? IconUtils.SettingToIconId(20) : IconUtils.SettingToIconId(1)), m_iPrivacyMenuItem, null, false, iconTintColor));

	// The switch starts from the stored skipFormReview value, which defaults to false.
	Boolean skipFormReview = CustomApplication.getAmApplication().getConfigValues().getBooleanValue("skipFormReview", false);
	// Skip form review option
	newMenuItemId = mainMenuItems.size();
	m_skipReviewItem = newMenuItemId;
	mainMenuItems.add(new IconTwoLineListItem(this.getString(R.string.skip_form_review), this.getString(R.string.skip_form_review_description), false, (useNewUI ? IconUtils.SettingToIconId(21) : IconUtils.SettingToIconId(11)), m_skipReviewItem, null, false, true, skipFormReview, iconTintColor));




        // The confirmation switch is offered only when supported; its starting state comes from
        // the separate submissionConfirmationEnabled value.
        if (CustomApplication.getAmApplication().getConfigValues().getBooleanValue("submissionConfirmationSupported", false)) {
	    Boolean subconfirm = CustomApplication.getAmApplication().getConfigValues().getBooleanValue("submissionConfirmationEnabled", false);
	    newMenuItemId = mainMenuItems.size();
	    m_submissionConfirmationsItem = newMenuItemId;
	    mainMenuItems.add(new IconTwoLineListItem(this.getString(R.string.submission_confirmations), this.getString(R.string.submission_confirmations_subtitle), false, (useNewUI ? 	IconUtils.SettingToIconId(23) : IconUtils.SettingToIconId(12)), m_submissionConfirmationsItem, null, false, true, subconfirm, iconTintColor));
	}

	// Sorting uses the items' own ordering and changes only display order; the Ids assigned above
	// stay put.
	Collections.sort(mainMenuItems);

	List<IconTwoLineListItem> combinedMenu = new ArrayList<IconTwoLineListItem>();



	if (!useNewUI) {
	    // The refresh row's Id is the final size of the settings list, one past the highest
	    // settings Id, so it cannot clash with them. In this style it goes above the header with
	    // no line below it.
	    m_refreshItem = mainMenuItems.size();
	    IconTwoLineListItem refreshItem = new IconTwoLineListItem(this.getString(R.string.refresh), this.getString(R.string.update_data), false, IconUtils.SettingToIconId(10), m_refreshItem, null, false, iconTintColor);
	    refreshItem.lineBelow = false;
	    combinedMenu.add(refreshItem);
	}

	IconTwoLineListItem settingsHeader = new IconTwoLineListItem(this.getString(R.string.settings));
	combinedMenu.add(settingsHeader);

	Iterator<IconTwoLineListItem> mainMenuEnum = mainMenuItems.iterator();
	while (mainMenuEnum.hasNext()) {
	    combinedMenu.add((IconTwoLineListItem) mainMenuEnum.next());
	}

	// In the tile style the refresh row has no text and is placed after every settings row.
	if (useNewUI) {
	    m_refreshItem = mainMenuItems.size();
	    IconTwoLineListItem refreshItem = new IconTwoLineListItem(null, null, false, IconUtils.iconIdNumbers[843], m_refreshItem, null, false, iconTintColor);
	    combinedMenu.add(refreshItem);
	}

	// Setting the divider to null removes the list's own separator lines.
	m_settingsListView = CreateListViewIfNeeded(m_settingsListView);
	m_settingsListView.setDivider(null);

	m_adapter = new IconTwoLineListAdapter(this, combinedMenu);
	m_adapter.setSwitchChangeListener(this);
	m_settingsListView.setAdapter(m_adapter);
	contentView.addView(m_settingsListView);
	m_settingsListView.focusableViewAvailable(m_settingsListView);
    }

    /**
     * Any item in group 0, which includes the home-as-up button enabled in onCreate, closes this
     * screen; every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	if (item.getGroupId() == 0) {
	    finish();
	}
        return true;
    }

    /**
     * Registered on the adapter in onCreate; it writes each switch's new state to its config key,
     * and taps on any other row are ignored.
     */
    @Override
    public void switchChanged(AdapterView<?> parent, View v, int position,
                              boolean isOn) {
	if (!(parent.getItemAtPosition(position) instanceof IconTwoLineListItem))
	    return;
	IconTwoLineListItem item = (IconTwoLineListItem) parent.getItemAtPosition(position);
	if (item.Id == m_backgroundDownloadsItem) {
	    AndroidConfigValues values = (AndroidConfigValues) CustomApplication.getAmApplication().getConfigValues();
	    values.updateValue("backgroundDownloads", isOn);
	}
	else if (item.Id == m_submissionConfirmationsItem) {
	    AndroidConfigValues values = (AndroidConfigValues) CustomApplication.getAmApplication().getConfigValues();
	    values.updateValue("submissionConfirmationEnabled", isOn);
	}
	// Skip form review option
	else if (item.Id == m_skipReviewItem) {
	    AndroidConfigValues values = (AndroidConfigValues) CustomApplication.getAmApplication().getConfigValues();
	    values.updateValue("skipFormReview", isOn);
	}
    }

}
