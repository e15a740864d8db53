/*
 * Runs the main screen: a bottom navigation bar switches among six containers holding list views
 * of forms, training forms, link forms, root resource categories, news items and settings entries.
 * showMainMenu rebuilds every list from the application's form collection and the draft, resource,
 * category and news stores, and needs m_settingsMenuItemList built first by onCreate. A swipe or
 * the refresh item runs retrieveForms after a short delay; its completion, handleEndRetrieveForms,
 * keeps or reverts the client credentials, rebuilds the lists, reselects the earlier tab and
 * starts outbox and inbox work. Static helpers open forms, show dialogs and start or stop location
 * tracking through m_lastInstance.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.AndroidConfigValues;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.FormsManager;
import com.lorvafen.airmobility.client.android.background.BackgroundHandlerCompletion;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsHandler;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsRunnable;
import com.lorvafen.airmobility.client.android.receiver.ConfigValuesUpdateReceiver;
import com.lorvafen.airmobility.client.android.receiver.OutboxUpdateReceiver;
import com.lorvafen.airmobility.client.android.service.EmergencyAlertService;
import com.lorvafen.airmobility.client.android.service.InboxService;
import com.lorvafen.airmobility.client.android.service.LocationService;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.DiagnosticsLogStore;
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
import com.lorvafen.airmobility.client.android.storage.ResourceUsageStore;
import com.lorvafen.airmobility.client.android.storage.SavedRecordStore;
import com.lorvafen.airmobility.client.android.storage.WhittledValuesStore;
import com.lorvafen.airmobility.client.android.ui.IconTwoLineListAdapter;
import com.lorvafen.airmobility.client.android.ui.IconTwoLineListItem;
import com.lorvafen.airmobility.client.android.ui.NewsListItem;
import com.lorvafen.airmobility.client.android.ui.NewsListItemAdapter;
import com.lorvafen.airmobility.client.android.utils.HandleEndRetrieveForms;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.android.utils.WhereClause;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.AirMobilityFormCollection;
import com.lorvafen.airmobility.client.form.AirMobilityFormIndex;
import com.lorvafen.airmobility.client.form.FormInitListener;
import com.lorvafen.airmobility.client.storage.AirMobilityNewsItemIndex;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceCategoryIndex;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.acra.ACRA;

/**
 * The MainActivity class is the main AirMobility activity. It presents the Forms
 * and Resources lists, and receives updates from various components of the app.
 */
public class MainActivity
        extends AppCompatActivity
        implements
        FormInitListener,
        AdapterView.OnItemClickListener {

    /**
     * Static pointer to the most recent instance, set in onCreate and on every showMainMenu call;
     * getLastInstance hands it out, and doManualOutboxCheck uses it as the dialog context, falling
     * back to the application context while it is null.
     */
    private static MainActivity		m_lastInstance;
    private static boolean			m_bIsFirstTime = true;
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog maps OPTIONS_DIALOG to
     * showMinimalOptions and BACKGROUND_OPTIONS_DIALOG to showBackgroundDownloadOptions, and any
     * other id goes to the superclass.
     */
    public	static final int		OPTIONS_DIALOG = 1;
    public	static final int		BACKGROUND_OPTIONS_DIALOG = 2;
    /**
     * Restored from the saved-state bundle in onCreate together with the menu indices.
     */
    private int						m_iFirstMenuPosition;
    private int						m_iLastScrollPosition;
    /**
     * Request codes for activity results and permission requests; each value must differ from the
     * others so a returning result can be told apart. In the shown code onActivityResult acts only
     * on PLAY_VIDEO_REQUEST_CODE and onRequestPermissionsResult only on GPS_PERMISSION_CODE.
     */
    public static final int			CAMERA_REQUEST_CODE = 101;
    public static final int         EXTERNAL_CAMERA_REQUEST_CODE = 107;
    public static final int         SCAN_BAR_CODE_REQUEST_CODE = 106;
    public static final int         IMAGE_PICKER_REQUEST_CODE = 110;
    public static final int         SIGNATURE_REQUEST_CODE = 105;
    public static final int			VIEW_IMAGE_REQUEST_CODE = 102;
    public static final int			VIEW_FORM_REQUEST_CODE = 103;
    public static final int			PLAY_VIDEO_REQUEST_CODE = 104;
    public static final int         READ_NFC_REQUEST_CODE = 108;
    public static final int         EVENT_CHECK_IN_REQUEST_CODE = 109;
    public static final int         GPS_PERMISSION_CODE = 112;
    public static final int         CHECKIN_REQUEST_CODE = 111;

    /**
     * Each settings-menu field holds the position its entry had in m_settingsMenuItemList when it
     * was added, which is also stored as that entry's Id; onItemClick matches the clicked Id
     * against these. The -1 default stands for an entry that was not added, and since every added
     * Id is a list size of zero or more, it never matches a settings entry.
     */
    private int						m_iOutboxMenuItem = -1;
	private int						m_iRefreshFormsMenuItem = -1;
	private int						m_iAboutMenuItem = -1;
    private int						m_iPrivacyMenuItem = -1;
    private int						m_iDiagnosticsMenuItem = -1;
    private	int						m_iMoreMenuItem = -1;
    private int						m_iEditIdMenuItem = -1;
    private int						m_iCustomQueryMenuItem = -1;
    private int						m_iVideoLibraryMenuItem = -1;
    private int						m_iViewDocsMenuItem = -1;
    private int						m_iGpsLogMenuItem = -1;
    private int                     m_iUpdateApplicationMenuItem = -1;
    private int                     m_iOptionsMenuItem = -1;
    private int                     m_iReturnMenuItem = -1;
    /**
     * m_TabBeforeRefresh remembers the last content tab shown; the refresh item leaves it
     * untouched, so handleEndRetrieveForms can reselect it. m_CurrentTab holds the last navigation
     * id handled, refresh included, so the two differ right after a refresh starts.
     */
    private int                     m_TabBeforeRefresh = -1;
    private int                     m_CurrentTab = -1;
    /**
     * Menu page 0 is the main page; onBackPressed treats 1 as a sub page and returns to 0, and
     * updateMainMenu rebuilds only on page 0.
     */
    private int                     m_iMenuPage = 0;
    /**
     * Concatenation of the uniqueIds of the drafts listed by the last showMainMenu, e.g. drafts
     * "a1" and "b2" give "a1b2"; onResume builds the same kind of string from the store and
     * rebuilds the lists when the two differ.
     */
    private String                  m_SavedFormIds = "";

    /**
     * Each layout is an inflated R.layout.main placed in its tab's container; showMainMenu empties
     * it and adds the matching list view, so each list view has a single parent.
     */
    private LinearLayout            m_formsLayout;
    private LinearLayout            m_trainingLayout;
    private LinearLayout            m_linksLayout;
    private LinearLayout            m_resourcesLayout;
    private LinearLayout            m_newsLayout;
    private LinearLayout            m_settingsLayout;

    /**
     * Read from the config values "customQueryTitle" and "customQueryCommand" in onCreate; the
     * settings entry exists only if both are non-empty, and both are passed as extras to
     * CustomQueryActivity.
     */
    private String					m_sCustomQueryTitle;
	private String					m_sCustomQueryCommand;
    /**
     * The list of the tab currently shown; updateRefreshScroll reads it to allow swipe-to-refresh
     * only while that list is scrolled to its very top.
     */
    private ListView		        m_visibleListView;
    private ListView		        m_formsListView;
    private ListView		        m_trainingListView;
    private ListView		        m_linksListView;
    private ListView		        m_resourcesListView;
    private ListView		        m_newsListView;
    private ListView		        m_settingsListView;
	/**
	 * Built once in onCreate or restored there, then sorted in place on every showMainMenu, so
	 * display order may differ from the stored menu indices; clicks therefore match on Id, not on
	 * row position.
	 */
	private List<IconTwoLineListItem>	m_settingsMenuItemList;
	/**
	 * A non-null receiver field means it is registered; setReceivers and removeReceivers rely on
	 * that, so repeated onResume calls never register the same receiver twice.
	 */
	private OutboxUpdateReceiver    m_outboxUpdateReceiver;
    private ConfigValuesUpdateReceiver   m_configValuesUpdateReceiver;
	/**
	 * The same object is held in m_settingsMenuItemList, so updateClientId can change its Subtitle
	 * in place.
	 */
	private IconTwoLineListItem     m_IdSettingItem;
    private SwipeRefreshLayout      m_swipeRefresh;

    /**
     * Static flag: when set, the next onActivityResult rebuilds the lists and clears it.
     */
    public static boolean contentUpdate = false;

    /**
     * Every bottom navigation selection goes to showTabContent; returning true lets the item show
     * as selected, the refresh item included.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            showTabContent(item.getItemId());
            return true;
        }
    };

    /**
     * Returns the instance stored by onCreate or showMainMenu, or null before either has run.
     */
    public static MainActivity getLastInstance()
	{
		return m_lastInstance;
	}


    /**
     * The first child of the navigation view is its menu view; the loop finds the child at index
     * item and sets it VISIBLE or GONE, so a hidden button takes no space. An index past the last
     * child changes nothing, and a failed cast is logged rather than thrown.
     */
    private void ShowNavButton(BottomNavigationView navView, int item, boolean show) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navView.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            if (i == item) {
                try {
                    final BottomNavigationItemView iconView = (BottomNavigationItemView) menuView.getChildAt(i);
                    if (iconView != null) {
                        iconView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                } catch (Exception e) {
                    Log.e("BNVHelper", "Error showing/hiding bottom nav item", e);
                }
            }
        }
    }

    /**
     * Sets the title of the navigation item view at index 0, when present; any failure is logged.
     */
    private void SetFormTabTitle(BottomNavigationView navView) {

        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navView.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            if (i == 0) {
                try {
                    final BottomNavigationItemView iconView = (BottomNavigationItemView)menuView.getChildAt(i);
                    if (iconView != null) {
                        iconView.setTitle("ack");
                    }
                } catch (Exception e) {
                    Log.e("BNVHelper", "Error showing/hiding bottom nav item", e);
                }
            }
        }
    }


    /**
     * Sets label visibility mode 1 on the inner menu view of the navigation bar.
     */
    private void enableShiftMode(BottomNavigationView navigationView, boolean enable) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigationView.getChildAt(0);

        menuView.setLabelVisibilityMode(1);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            final BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
        }
    }

    /**
     * Hides all six containers, records id as the current tab and shows only the container that
     * matches it, also pointing m_visibleListView at that tab's list and recording it as the tab
     * to return to after a refresh. The refresh id leaves every container hidden and starts the
     * deferred refresh; handleEndRetrieveForms later reselects the earlier tab, which calls back
     * in here to show it. An unknown id leaves everything hidden.
     */
    private void showTabContent(int id) {

        ConstraintLayout formsContainer = (ConstraintLayout) findViewById(R.id.main_layout_formcontainer);
        ConstraintLayout trainingContainer = (ConstraintLayout) findViewById(R.id.main_layout_trainingcontainer);
        ConstraintLayout linksContainer = (ConstraintLayout) findViewById(R.id.main_layout_linkscontainer);
        ConstraintLayout resourcesContainer = (ConstraintLayout) findViewById(R.id.main_layout_resourcescontainer);
        ConstraintLayout newsContainer = (ConstraintLayout) findViewById(R.id.main_layout_newscontainer);
        ConstraintLayout settingsContainer = (ConstraintLayout) findViewById(R.id.main_layout_settingscontainer);

        formsContainer.setVisibility(View.GONE);
        linksContainer.setVisibility(View.GONE);
        trainingContainer.setVisibility(View.GONE);
        resourcesContainer.setVisibility(View.GONE);
        newsContainer.setVisibility(View.GONE);
        settingsContainer.setVisibility(View.GONE);

        // Set before the switch so the refresh id is recorded too; handleEndRetrieveForms compares
        // it with m_TabBeforeRefresh.
        m_CurrentTab = id;

        switch (id) {
            case R.id.navigation_forms:
                formsContainer.setVisibility(View.VISIBLE);
                m_visibleListView = m_formsListView;
                m_TabBeforeRefresh = id;
                break;
            case R.id.navigation_training:
                trainingContainer.setVisibility(View.VISIBLE);
                m_visibleListView = m_trainingListView;
                m_TabBeforeRefresh = id;
                break;
            case R.id.navigation_links:
                linksContainer.setVisibility(View.VISIBLE);
                m_visibleListView = m_linksListView;
                m_TabBeforeRefresh = id;
                break;
            case R.id.navigation_rcategories:
                resourcesContainer.setVisibility(View.VISIBLE);
                m_visibleListView = m_resourcesListView;
                m_TabBeforeRefresh = id;
                break;
            case R.id.navigation_news:
                newsContainer.setVisibility(View.VISIBLE);
                m_visibleListView = m_newsListView;
                m_TabBeforeRefresh = id;
                break;
            case R.id.navigation_settings:
                settingsContainer.setVisibility(View.VISIBLE);
                m_visibleListView = m_settingsListView;
                m_TabBeforeRefresh = id;
                break;
            case R.id.navigation_refresh:
                deferRefresh();
                break;
        }
    }

    /**
     * Posts retrieveForms to a Handler on the calling thread's looper with a 10 ms delay, so the
     * navigation or swipe callback returns before the refresh starts.
     */
    private void deferRefresh() {

        // Do this after the tab switches to the last content.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                retrieveForms(MainActivity.this);
            }
        }, 10);

    }

    /**
     * Static form refresh usable without this activity: clears local last-field values, runs
     * RetrieveFormsRunnable on the application context through a RetrieveFormsHandler bound to the
     * given activity, gives each form the application context before it initializes, and passes
     * the outcome to the caller's handleEndRetrieveForms callback.
     */
    protected static void doRefresh(Activity activity, HandleEndRetrieveForms handleEndRetrieveForms) {

        new LastFieldValueStore(CustomApplication.getAppContext()).removeLocalValues();

        RetrieveFormsHandler handler = new RetrieveFormsHandler(activity,
                new BackgroundHandlerCompletion() {
                    public void CompletionHandler(boolean bSuccess, String sErrorMessage) {
                        handleEndRetrieveForms.handleEndRetrieveForms(bSuccess, sErrorMessage);
                    }
                });


        handler.begin(new RetrieveFormsRunnable(CustomApplication.getAppContext(),
                CustomApplication.getAmApplication(),
                new FormInitListener() {
                    public void beforeInitialize(AirMobilityForm form) {
                        AndroidAirMobilityForm amForm = (AndroidAirMobilityForm) form;
                        amForm.setContext(CustomApplication.getAppContext());
                    }
                }, handler));
    }


    /**
     * Records id as current and selects it in the navigation bar only when it is not already
     * selected; selecting fires the navigation listener, which calls showTabContent for it.
     */
    private void selectTab(int id) {
        BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.navigation);
        m_CurrentTab = id;
        if (navView.getSelectedItemId() != id)
            navView.setSelectedItemId(id);
    }


    /**
     * On the GPS request code it starts LocationService once the permission prompt returns; other
     * request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GPS_PERMISSION_CODE: {
                Intent locationIntent = new Intent(this, LocationService.class);
                startService(locationIntent);
                return;
            }

        }
    }

    /**
     * Decides whether location tracking runs. A null activity does nothing. With a non-empty
     * client identifier that differs from the "demoId" config value, and "gpsAuthorizedByUser"
     * reading as true under StringUtils.getBooleanValue (default false), the service starts if
     * fine location is granted, otherwise the permission prompt is shown. An empty identifier, or
     * one equal to the demo id, stops the service. If tracking is not authorized, the service is
     * neither started nor stopped.
     */
    public static void startLocationService(Activity activity) {

        if (activity == null) {
            return;
        }

        // Initialize and start the LocationService.
        String demoId = CustomApplication.getAmApplication().getConfigValues().getValue("demoId");
        String thisAppId = CustomApplication.getAmApplication().getClientIdentifier();

        if (!StringUtils.isEmpty(thisAppId) && (!thisAppId.equals(demoId))) {

            String gpsAuthorizedByUser = CustomApplication.getAmApplication().getConfigValues().getValue("gpsAuthorizedByUser");
            if (StringUtils.getBooleanValue(gpsAuthorizedByUser, false)) {

                if (ContextCompat.checkSelfPermission(CustomApplication.getAppContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    Intent locationIntent = new Intent(CustomApplication.getAppContext(), LocationService.class);
                    CustomApplication.getAppContext().startService(locationIntent);
                } else {
                    // Both coarse and fine location are requested; the answer arrives in
                    // onRequestPermissionsResult under GPS_PERMISSION_CODE.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest
                                    .permission.ACCESS_FINE_LOCATION},
                            GPS_PERMISSION_CODE);
                }

            }
        } else {
            Intent locationIntent = new Intent(CustomApplication.getAppContext(), LocationService.class);
            CustomApplication.getAppContext().stopService(locationIntent);
        }
    }



    /**
     * Only the action_settings item is handled here, by opening SettingsActivity; anything else
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            launchSettingsPage();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Clears the menu and inflates main_settings anew each time it is prepared, leaving the first
     * item disabled with a transparent icon.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.main_settings, menu);
        menu.getItem(0).setEnabled(false);
        menu.getItem(0).setIcon(R.color.transparent);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Refreshing is turned off right away both here and inside the listener, so the spinner
        // does not stay on while the deferred retrieveForms runs.
        m_swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        m_swipeRefresh.setRefreshing(false);
        m_swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        m_swipeRefresh.setRefreshing(false);
                        deferRefresh();
                    }
                }
        );

        // Create and initialize the bottom navigation menu.
        BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // The navigation menu is chosen at runtime depending on whether links and training are shown.
        Boolean noLinksAndTraining = getAmApplication().getConfigValues().getBooleanValue("noLinksAndTraining", true);
        navView.getMenu().clear();
        navView.inflateMenu( noLinksAndTraining ? R.menu.navigation : R.menu.traininglinks_navigation);

        if (!noLinksAndTraining)
            navView.setLabelVisibilityMode(2);

        navView.invalidate();

        // Forms is the starting tab for both fields, so a refresh before any tab change returns to
        // forms.
        m_TabBeforeRefresh = R.id.navigation_forms;
        m_CurrentTab = R.id.navigation_forms;

        ConstraintLayout formsContainer = (ConstraintLayout) findViewById(R.id.main_layout_formcontainer);
        ConstraintLayout trainingContainer = (ConstraintLayout) findViewById(R.id.main_layout_trainingcontainer);
        ConstraintLayout linksContainer = (ConstraintLayout) findViewById(R.id.main_layout_linkscontainer);
        ConstraintLayout resourcesContainer = (ConstraintLayout) findViewById(R.id.main_layout_resourcescontainer);
        ConstraintLayout newsContainer = (ConstraintLayout) findViewById(R.id.main_layout_newscontainer);
        ConstraintLayout settingsContainer = (ConstraintLayout) findViewById(R.id.main_layout_settingscontainer);

        // The forms container is left visible, matching the state showTabContent would give for
        // the forms tab.
        trainingContainer.setVisibility(View.GONE);
        linksContainer.setVisibility(View.GONE);
        resourcesContainer.setVisibility(View.GONE);
        newsContainer.setVisibility(View.GONE);
        settingsContainer.setVisibility(View.GONE);

        // Create the AirMobility directory if it doesn't already exist.
        createAmDirectory();

        // Set here as well as in showMainMenu so static helpers see this instance from the start.
        m_lastInstance = this;

        setTitle(R.string.screenTitle);

		AndroidAirMobilityApplication amApplication =
                getAmApplication();

        // Read before the branch; the video library entry is added only when this value is
        // non-empty, and its text becomes the entry title.
        String	sVideoLibraryCommand =
                amApplication.getConfigValues().getValue("videoLibraryCommand");

        // Indices and the settings list come back only when the bundle holds the
        // "m_formMenuItemList" key; without it the else branch builds everything from config
        // values.
        if (savedInstanceState != null && savedInstanceState.containsKey("m_formMenuItemList")) {

            m_iOutboxMenuItem = savedInstanceState.getInt("m_iOutboxMenuItem");
            m_iRefreshFormsMenuItem = savedInstanceState.getInt("m_iRefreshFormsMenuItem");

            m_iAboutMenuItem = savedInstanceState.getInt("m_iAboutMenuItem");
            m_iPrivacyMenuItem = savedInstanceState.getInt("m_iPrivacyMenuItem");
            m_iDiagnosticsMenuItem = savedInstanceState.getInt("m_iDiagnosticsMenuItem");
            m_iMoreMenuItem = savedInstanceState.getInt("m_iMoreMenuItem");
            m_iEditIdMenuItem = savedInstanceState.getInt("m_iEditIdMenuItem");
            m_iCustomQueryMenuItem = savedInstanceState.getInt("m_iCustomQueryMenuItem");
            m_iVideoLibraryMenuItem = savedInstanceState.getInt("m_iVideoLibraryMenuItem");
            m_iViewDocsMenuItem = savedInstanceState.getInt("m_iViewDocsMenuItem");
            m_iGpsLogMenuItem = savedInstanceState.getInt("m_iGpsLogMenuItem");
            m_iUpdateApplicationMenuItem = savedInstanceState.getInt("m_iUpdateApplicationMenuItem");
            m_iOptionsMenuItem = savedInstanceState.getInt("m_iOptionsMenuItem");
            m_iReturnMenuItem = savedInstanceState.getInt("m_iReturnMenuItem");

            if (savedInstanceState.containsKey("m_settingsMenuItemList"))
                m_settingsMenuItemList = (ArrayList<IconTwoLineListItem>) savedInstanceState.getSerializable("m_settingsMenuItemList");

            m_iMenuPage = savedInstanceState.getInt("m_iMenuPage");
            m_iFirstMenuPosition = savedInstanceState.getInt("m_iFirstMenuPosition");
            m_iLastScrollPosition = savedInstanceState.getInt("m_iLastScrollPosition");

            // Receivers are registered before the lists are built, as in the other branch.
            setReceivers();

            // Layouts are created and added to their containers only if not already present.
            if (m_formsLayout == null) {
                m_formsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
                m_trainingLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
                m_linksLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
                m_resourcesLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
                m_newsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
                m_settingsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);

                formsContainer.addView(m_formsLayout);
                trainingContainer.addView(m_trainingLayout);
                linksContainer.addView(m_linksLayout);
                resourcesContainer.addView(m_resourcesLayout);
                newsContainer.addView(m_newsLayout);
                settingsContainer.addView(m_settingsLayout);

            }

            // The restore path does not start the location service.
            showMainMenu();

        }
        else
        { // Build the settings menu from scratch.

            // Each entry's index is the list size just before it is added, so it equals both its
            // insertion position and its Id. Example: with a video library command set, no custom
            // query and DocAndGPS off, outbox is 0, about 1, diagnostics 2, client id 3, video
            // library 4, options 5 and privacy 6.
            m_settingsMenuItemList = new ArrayList<IconTwoLineListItem>();

            m_iOutboxMenuItem = m_settingsMenuItemList.size();
            m_settingsMenuItemList.add(new IconTwoLineListItem(getString(R.string.outbox_name),
                    getString(R.string.outbox_description),
                    false,
                    IconUtils.SettingToIconId(5),
                    m_iOutboxMenuItem,
                    null,
                    false,
                    null));

            m_iAboutMenuItem = m_settingsMenuItemList.size();
            CustomApplication application = (CustomApplication) getApplication();
            String version;
            // The about subtitle is the client version, then ", ", then the about description
            // text.
            version = CustomApplication.getAmApplication().getClientVersion() + ", ";
            version += getString(R.string.about_description);
            m_settingsMenuItemList.add(new IconTwoLineListItem(getString(R.string.about_name),
                    version,
                    false,
                    IconUtils.SettingToIconId(1),
                    m_iAboutMenuItem,
                    null,
                    false,
                    null));
            m_iDiagnosticsMenuItem = m_settingsMenuItemList.size();
            m_settingsMenuItemList.add(new IconTwoLineListItem(getString(R.string.diagnostics_name),
                    getString(R.string.diagnostics_description),
                    false,
                    IconUtils.SettingToIconId(9),
                    m_iDiagnosticsMenuItem,
                    null,
                    false,
                    null));
            // The client-id entry shows the current identifier as its subtitle and is also kept in
            // m_IdSettingItem.
            m_iEditIdMenuItem = m_settingsMenuItemList.size();
            String sClientIdentifier = CustomApplication.getAmApplication().getClientIdentifier();
            m_IdSettingItem = new IconTwoLineListItem(getString(R.string.id_number),
                    sClientIdentifier,
                    false,
                    IconUtils.SettingToIconId(3),
                    m_iEditIdMenuItem,
                    null,
                    false,
                    null);
            m_settingsMenuItemList.add(m_IdSettingItem);

            if (!StringUtils.isEmpty(sVideoLibraryCommand)) {
                m_iVideoLibraryMenuItem = m_settingsMenuItemList.size();
                m_settingsMenuItemList.add(new IconTwoLineListItem(sVideoLibraryCommand,
                        null,
                        false,
                        IconUtils.SettingToIconId(0),
                        m_iVideoLibraryMenuItem,
                        null,
                        false,
                        null));
            }
            m_sCustomQueryTitle = getAmApplication().getConfigValues().getValue("customQueryTitle");
            m_sCustomQueryCommand = getAmApplication().getConfigValues().getValue("customQueryCommand");
            // Both the title and the command must be non-empty for the custom query entry to
            // appear.
            if (!StringUtils.isEmpty(m_sCustomQueryTitle) && !StringUtils.isEmpty(m_sCustomQueryCommand)) {
                m_iCustomQueryMenuItem = m_settingsMenuItemList.size();
                m_settingsMenuItemList.add(new IconTwoLineListItem(m_sCustomQueryTitle,
                        null,
                        false,
                        IconUtils.SettingToIconId(0),
                        m_iCustomQueryMenuItem,
                        null,
                        false,
                        null));
            }


            // With DocAndGPS set, the GPS log and documents entries are added next, taking
            // consecutive indices.
            if (CustomApplication.getAmApplication().getBoolConfigValue("DocAndGPS")) {
                m_iGpsLogMenuItem = m_settingsMenuItemList.size();
                m_settingsMenuItemList.add(new IconTwoLineListItem(getString(R.string.gps_name),
                        getString(R.string.gps_description),
                        false,
                        IconUtils.SettingToIconId(4),
                        m_iGpsLogMenuItem,
                        null,
                        false,
                        null));
                m_iViewDocsMenuItem = m_settingsMenuItemList.size();
                m_settingsMenuItemList.add(new IconTwoLineListItem(getString(R.string.documents_name),
                        null,
                        false,
                        IconUtils.SettingToIconId(0),
                        m_iViewDocsMenuItem,
                        null,
                        false,
                        null));
            }
            m_iOptionsMenuItem = m_settingsMenuItemList.size();
            m_settingsMenuItemList.add(new IconTwoLineListItem(getString(R.string.options_name),
                    getString(R.string.options_description),
                    false,
                    IconUtils.SettingToIconId(2),
                    m_iOptionsMenuItem,
                    null,
                    false,
                    null));
            m_iPrivacyMenuItem = m_settingsMenuItemList.size();
            m_settingsMenuItemList.add(new IconTwoLineListItem(getString(R.string.privacy_name),
                    getString(R.string.privacy_description),
                    false,
                    IconUtils.SettingToIconId(1),
                    m_iPrivacyMenuItem,
                    null,
                    false,
                    null));


            // Receivers are registered before showMainMenu fills the lists.
            setReceivers();

            // Each layout is inflated without a parent and then added to its container;
            // showMainMenu later puts a list view inside each one.
            m_formsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
            m_trainingLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
            m_linksLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
            m_resourcesLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
            m_newsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
            m_settingsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);

            formsContainer.addView(m_formsLayout);
            trainingContainer.addView(m_trainingLayout);
            linksContainer.addView(m_linksLayout);
            resourcesContainer.addView(m_resourcesLayout);
            newsContainer.addView(m_newsLayout);
            settingsContainer.addView(m_settingsLayout);


			showMainMenu();

            // Initialize and start the location service.
	        startLocationService(this);
        }

        // Cleared after either branch finishes.
        m_bIsFirstTime = false;
    }

    /**
     * Returns the application object held statically by CustomApplication.
     */
    public AndroidAirMobilityApplication getAmApplication()	{

    	CustomApplication application = (CustomApplication) getApplication();
		return CustomApplication.getAmApplication();
    }

    /**
     * FormInitListener callback run before each form initializes during retrieveForms; gives the
     * form this activity as its context. A form that is not an AndroidAirMobilityForm fails the
     * cast with a ClassCastException.
     */
    @Override
    public void beforeInitialize(AirMobilityForm form) {
		AndroidAirMobilityForm amForm = (AndroidAirMobilityForm) form;
		amForm.setContext(this);
    }

    /**
     * Registers each receiver only if its field is null, so calling this from both onCreate and
     * onResume leaves one registration each. The config filter also requires the "config" data
     * scheme, so only broadcasts carrying a data Uri with that scheme reach that receiver.
     */
    protected void setReceivers() {

        // Create and register receiver for Outbox updates.
        if (m_outboxUpdateReceiver == null) {
            m_outboxUpdateReceiver = new OutboxUpdateReceiver(this);
            registerReceiver(m_outboxUpdateReceiver,
                            new IntentFilter("com.lorvafen.airmobility.OUTBOX_UPDATED"));
        }

        // Create and register receiver for ConfigValues updates.
        if (m_configValuesUpdateReceiver == null) {
            m_configValuesUpdateReceiver =
                    new ConfigValuesUpdateReceiver(getAmApplication());
            IntentFilter configFilter = new IntentFilter("com.lorvafen.airmobility.CONFIG_VALUES_UPDATED");
            configFilter.addDataScheme("config");
            registerReceiver(m_configValuesUpdateReceiver, configFilter);
        }
    }

    /**
     * Unregisters and clears each registered receiver; any Throwable ends the method silently, and
     * if the first unregister throws, the second is not attempted.
     */
    protected void removeReceivers() {
        try {

            // Remove Outbox receiver.
            if (m_outboxUpdateReceiver != null) {
                unregisterReceiver(m_outboxUpdateReceiver);
                m_outboxUpdateReceiver = null;
            }

            // Remove ConfigValues receiver.
            if (m_configValuesUpdateReceiver != null) {
                unregisterReceiver(m_configValuesUpdateReceiver);
                m_configValuesUpdateReceiver = null;
            }
        }
        catch (Throwable t) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Re-registers receivers, starts the emergency service and rebuilds the lists when the set of
     * saved drafts has changed since they were last built.
     */
    @Override
    protected void onResume() {

        // Do the following when a user is returning from another app for example.

	    setReceivers();

	    EmergencyAlertService.startEmergencyService(this);

        super.onResume();

        SavedRecordStore savedRecordStore = new SavedRecordStore(this);


        // Starts empty, so a failed read below leaves an empty list and the check compares against
        // "".
        ArrayList<SavedRecordStore.RecordData> savedRecordCollection = new ArrayList<>();

        try {
            savedRecordCollection = savedRecordStore.getRecordCollection();
        } catch (Exception ex) {}

        // Rebuild the menus if the saved forms have changed.
        String formListString = "";
        // Example: drafts with uniqueIds "x" and "y" give "xy"; if the last rebuild recorded
        // anything else, showMainMenu runs.
        for (SavedRecordStore.RecordData recordData : savedRecordCollection) {
            formListString = formListString + recordData.uniqueId;
        }
        if (!formListString.equals(m_SavedFormIds)) {
            showMainMenu();
        }
    }

    // If in a sub menu, switch back to the main menu, else quit the app after the outbox check.
    @Override
    public void onBackPressed() {
        // From the main page, back goes through doManualOutboxCheck with finish as both answers: a
        // non-empty outbox shows the prompt and the activity ends after either button, while an
        // empty outbox returns false and the default back handling runs.
        if (m_iMenuPage == 1) {
            m_iMenuPage = 0;
            showMainMenu();
        }
        else {
            Runnable runAfterNo = new Runnable() {
                public void run() {
                    finish();
                }
            };

            if (!doManualOutboxCheck(runAfterNo, runAfterNo))
                super.onBackPressed();


        }
    }

    /**
     * Shuts down the emergency service each time. When the activity is really finishing, not being
     * recreated, LocationService is stopped unless "gpsAuthorizedByUser" is exactly
     * "enabledAlways" after trimming; a null value also stops it. Receivers are removed last,
     * before the superclass call.
     */
    @Override
    protected void onDestroy() {

        EmergencyAlertService.shutdown(this);

        if (isFinishing()) {

            String gpsAuthorizedByUser = getAmApplication().getConfigValues().getValue("gpsAuthorizedByUser");

            if (gpsAuthorizedByUser == null || !gpsAuthorizedByUser.trim().equals("enabledAlways")) {
                Intent locationIntent = new Intent(this, LocationService.class);
                stopService(locationIntent);
            }
        }

        removeReceivers();

        super.onDestroy();
    }

    /**
     * Requests the AirMobility file directory with true; the returned value is not used here.
     */
    public void createAmDirectory() {
        AndroidAirMobilityApplication.getAmFileDirectory(true);
	}

    // No instance state is saved; the menus are rebuilt in onCreate.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (contentUpdate) {
            showMainMenu();
            contentUpdate = false;
        }

        switch (requestCode) {
            case PLAY_VIDEO_REQUEST_CODE:

                if (resultCode != Activity.RESULT_OK)
                    return;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(data.getData(), "video/*");
                startActivity(intent);
                break;

            default:
                break;
        }

	}

    /**
     * Rebuilds the lists on a configuration change only once showMainMenu has created the form
     * list.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

		if (m_formsListView != null) {
			showMainMenu();
		}
    }

    /**
     * Outcome table: failure shows the error and reverts the client identifier and password;
     * success with a message shows it as information and also reverts them; success without a
     * message saves both. Either way the lists are rebuilt on page 0 and the tab shown before the
     * refresh is reselected. With "manualSubmissions" equal to "true" (trimmed, any case) the user
     * is asked about unsent records, else OutboxService is started; inbox processing runs only
     * when bSuccess is true, message or not.
     */
    public void handleEndRetrieveForms(boolean bSuccess, String sErrorMessage) {

        if (!bSuccess) {
            displayError(this, sErrorMessage, null);
            CustomApplication.getAmApplication().revertClientIdentifier();
            CustomApplication.getAmApplication().revertClientPassword();
        }
        else {
            if (!StringUtils.isEmpty(sErrorMessage)) {
                displayMessage(this, sErrorMessage, null);
                CustomApplication.getAmApplication().revertClientIdentifier();
                CustomApplication.getAmApplication().revertClientPassword();
            }
            else {
                CustomApplication.getAmApplication().saveClientIdentifier();
                CustomApplication.getAmApplication().saveClientPassword();
            }
        }


        m_iMenuPage = 0;
        showMainMenu();

        // Return to the tab that was shown before the refresh.
        if (m_CurrentTab != m_TabBeforeRefresh)
            selectTab(m_TabBeforeRefresh);

        String sManualSubmissions = getAmApplication().getConfigValues().getValue("manualSubmissions");

        if( sManualSubmissions!=null && sManualSubmissions.trim().equalsIgnoreCase("true") ) {
            // Prompt user to ask if records should be submitted.
            doManualOutboxCheck(null, null);
        } else
        {
            // Start the OutboxService.
            OutboxService.startOutboxService(this);
        }

        // Begin automatic inbox processing only in the case of a successful refresh.
        if (bSuccess) {
            InboxService.processManually(this);
        }
    }
    
    /**
     * Builds the outbox entry text with its record count, e.g. three records give the outbox name
     * followed by " (3)"; an empty outbox gives the name alone.
     */
    public String getOutboxMenuItemDisplay() {

        OutboxStore outboxStore = new OutboxStore(this);

        int iNumberRecords = outboxStore.size();

        StringBuffer sb = new StringBuffer( getString(R.string.outbox_name));

        if (iNumberRecords > 0) {

            sb.append(" (");
            sb.append(Integer.toString(iNumberRecords));
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Shows the new identifier in the settings entry in place, stores a fresh random GUID before
     * restarting the emergency service, drops the in-memory form collection and empties each
     * listed store; the lists are not rebuilt here, and location tracking is re-evaluated last.
     */
    public void updateClientId() {

        // Change the client Id and reset the stored forms, outbox, resources and saved records.

        // Show the new client identifier.
        m_IdSettingItem.Subtitle = getAmApplication().getClientIdentifier();

        UUID uuid = UUID.randomUUID();
        new GuidStore(this).setGuid( uuid.toString() );

		EmergencyAlertService.startEmergencyService(this);

        // Clears existing forms from the FormCollection.
		getAmApplication()
		        .setFormCollection(null);

        new FormStore(this).clear();
        new ResourceCategoryStore(this).clear();
        new ResourceStore(this).clear();
        new NewsItemStore(this).clear();
        new ResourceUsageStore(this).clear();
        new OutboxStore(this).clear();
        new OutboxStatusStore(this).clear();
        new OutboxStatusStore(this).clear();
        // Photos are purged through a where clause that matches every row with a non-null
        // photo_id.
        new PhotoStore(this).purge(new WhereClause("photo_id is not null"));
        new GpsStore(this).clear();
        new GpsStatusStore(this).clear();
        new LastFieldValueStore(this).clear();
        new WhittledValuesStore(this).clear();
        new SavedRecordStore(this).clear();

        // Refresh the location service.
        startLocationService(this);
    }
    
    /**
     * With unsent records and "manualSubmissions" true, shows a two-item list: item 0 submits now
     * through OutboxService, item 1 shows the record count. Otherwise, including an empty outbox,
     * only the count message appears.
     */
    private void showOutboxMessage() {

        // Read once and captured as final, so the dialog's click handler reports the count taken
        // when the dialog opened.
        final int outboxSize = new OutboxStore(this).size();

        // First confirm with the user as to whether or not they would like to submit now.
        String manualSubmissions = getAmApplication().getConfigValues().getValue("manualSubmissions");

        if( outboxSize>0 && manualSubmissions!=null && manualSubmissions.trim().equalsIgnoreCase("true") ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.outbox_name);

            String[] submissionList = {getString(R.string.submit_now),getString(R.string.submit_now_description)} ;
            builder.setItems( submissionList, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {

                	if( which == 0 ) {

                        OutboxService.processManually( MainActivity.this );

                	} else if( which == 1 ){

                		displayOutboxStatus(outboxSize);
                	}
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        displayOutboxStatus(outboxSize);
    }
    
    @Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        // In a form row, Id is the form id and TaskId holds a draft's uniqueId. A row with a
        // readable draft reopens it directly, without the prompt in launchForm. Read errors fall
        // back to launchForm. The training and links tabs list forms the same way.
        if (l == m_formsListView || l == m_trainingListView || l == m_linksListView) {

            // For form rows, getItemAtPosition returns the row's IconTwoLineListItem; its numeric
            // Id becomes the form id string, e.g. Id 42 becomes "42".
            IconTwoLineListItem twoLineListItem = (IconTwoLineListItem) l.getItemAtPosition(position);
            String sFormId = Long.toString(twoLineListItem.Id);

            Bundle savedTransactionDataBundle = null;
            if (!StringUtils.isEmpty(twoLineListItem.TaskId)) {

                SavedRecordStore savedRecordStore = new SavedRecordStore(this);
                SavedRecordStore.RecordData recordData = null;

                try {
                    recordData = savedRecordStore.getRecordData(twoLineListItem.TaskId);
                    if (recordData != null) {
                        savedTransactionDataBundle = recordData.bundle;
                    }
                } catch (Exception ex) {
                }
            }

            if (savedTransactionDataBundle != null) {

                // The draft opens with no task id, and the row's TaskId is passed as the uniqueId
                // together with the stored bundle.
                launchFormActivity(this, sFormId, null, twoLineListItem.TaskId, savedTransactionDataBundle);
            }
            else {
                // Rows without a readable draft go through launchForm with this activity as dialog
                // context, so a stored draft for the form can still be offered.
                launchForm(this,
                        sFormId,
                        null,
                        this);
            }
            return;
        }

        // Rows of another type, such as the empty footer view added by CreateListViewIfNeeded,
        // whose data is null, are ignored; a category row opens ResourceCategoryActivity with its
        // Id as a string.
        if (l == m_resourcesListView) {
            if (!(l.getItemAtPosition(position) instanceof IconTwoLineListItem))
                return;
            String sItemId = Long.toString(((IconTwoLineListItem) l.getItemAtPosition(position)).Id);
            launchResourceCatItem(sItemId);
            return;
        }

        // Same filtering for news rows; the item Id goes to NewsItemActivity.
        if (l == m_newsListView) {

            if (!(l.getItemAtPosition(position) instanceof NewsListItem))
                return;
            String sItemId = Long.toString(((NewsListItem) l.getItemAtPosition(position)).Id);
            launchNewsItem(sItemId);
            return;
        }

        if (l == m_settingsListView) {

            if (!(l.getItemAtPosition(position) instanceof IconTwoLineListItem))
                return;
            IconTwoLineListItem	twoLineListItem =
                    (IconTwoLineListItem) l.getItemAtPosition(position);

            // Settings clicks are matched by Id against the stored menu indices; entries that were
            // not added keep -1 and never match. The outbox branch falls through to the final
            // return, like the other branches that do not return early.
            if( twoLineListItem.Id==m_iOutboxMenuItem )
        	{
        		showOutboxMessage();
        	}
        	else if( twoLineListItem.Id==m_iAboutMenuItem )
        	{
                launchAboutPage();
                return;
        	}
        	else if( twoLineListItem.Id==m_iPrivacyMenuItem )
        	{
                launchPrivacyPage();
                return;
        	}
            else if( twoLineListItem.Id==m_iDiagnosticsMenuItem )
            {
                launchDiagnosticsPage();
                return;
            }
            else if( twoLineListItem.Id==m_iEditIdMenuItem )
        	{
        	}
        	else if( twoLineListItem.Id==m_iUpdateApplicationMenuItem ) {

                // Opens the configured update address with a "clientVersion" query parameter
                // holding the client version; Uri.Builder adds it after any existing query.
                // Nothing happens when no address is configured.
                String applicationUpdateUrl = getAmApplication().getConfigValues().getValue("applicationUpdateUrl");

                if (!StringUtils.isEmpty(applicationUpdateUrl)) {

                    Uri.Builder builder = Uri.parse(applicationUpdateUrl).buildUpon();
                    builder.appendQueryParameter("clientVersion", getAmApplication().getClientVersion());
                    Intent applicationUpdateIntent = new Intent(Intent.ACTION_VIEW, builder.build());
                    startActivity(applicationUpdateIntent);
                }

            }
        	else if( twoLineListItem.Id==m_iGpsLogMenuItem )
        	{
                // An empty GPS status log is shown as the no_entries text.
                GpsStatusStore gpsStatusStore = new GpsStatusStore(this);

                String sLog = gpsStatusStore.getDisplay();

                if (StringUtils.isEmpty(sLog))
                    sLog = getString(R.string.no_entries);

                MainActivity.displayMessage(this, "GPS Log", sLog, null);
        	}
        	else if( twoLineListItem.Id==m_iVideoLibraryMenuItem )
        	{
                // Lets the user pick a video; the choice returns to onActivityResult under
                // PLAY_VIDEO_REQUEST_CODE, which then opens it in a viewer.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                startActivityForResult(intent, PLAY_VIDEO_REQUEST_CODE);
        	}
        	else if( twoLineListItem.Id==m_iCustomQueryMenuItem )
        	{
                // Starts CustomQueryActivity with the configured command and title as "command"
                // and "title" extras.
                Intent intent = new Intent( Intent.ACTION_MAIN );
            	intent.setComponent(new ComponentName(getPackageName(),
                        CustomQueryActivity.class.getName()));
                intent.putExtra( "command", m_sCustomQueryCommand );
                intent.putExtra( "title",  m_sCustomQueryTitle );
         	    startActivity(intent);
         	    return;

        	}
                else if( twoLineListItem.Id==m_iViewDocsMenuItem )
        	{
        		
                // Opens ViewDocumentsActivity with no extras.
                Intent intent = new Intent( Intent.ACTION_MAIN );
            	intent.setComponent(new ComponentName(getPackageName(),
                        ViewDocumentsActivity.class.getName()));
         	    startActivity(intent);
         	    return;

        	}
        	else if( twoLineListItem.Id==m_iOptionsMenuItem )
        	{
              // The managed dialog is built by onCreateDialog on first show and reused after that;
              // the dialog's save and cancel buttons call removeDialog, so the next show rebuilds
              // it with current values.
              showDialog( OPTIONS_DIALOG );
              return;
        	}
        	else if( twoLineListItem.Id==m_iReturnMenuItem )
        	{
        	  // Returns to page 0 and rebuilds the lists.
        	  m_iMenuPage = 0;
              showMainMenu();
              return;
        	}

            return;
        }

	}

    /**
     * Returns lv unchanged if it exists; otherwise makes a full-size list view with this activity
     * as click listener, an empty footer view added before any adapter is set, and a scroll
     * listener that re-checks whether swipe-to-refresh may start.
     */
    private ListView CreateListViewIfNeeded(ListView lv) {

        if (lv != null) {
            return lv;
        }

        lv = new ListView(this);
        lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        lv.setOnItemClickListener(this);

        View footerView = new View(this);
        lv.addFooterView(footerView);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                updateRefreshScroll();
            }
        });
        return lv;
    }


    /**
     * Enables swipe-to-refresh only while the visible list sits at its top: first position 0 and
     * the first child's top equal to the top padding. Example: scrolled so position 2 is first,
     * disabled; the news list at rest has its first child at its 16 dp padding, enabled. With no
     * visible list or no child rows it stays enabled.
     */
    private void updateRefreshScroll() {

        boolean enable = true;
        if(m_visibleListView != null && m_visibleListView.getChildAt(0) != null){
            // check if the first item of the list is visible
            boolean firstItemVisible = m_visibleListView.getFirstVisiblePosition() == 0;
            // check if the top of the first item is visible
            boolean topOfFirstItemVisible = m_visibleListView.getChildAt(0).getTop() == m_visibleListView.getPaddingTop();
            // enabling or disabling the refresh layout
            enable = firstItemVisible && topOfFirstItemVisible;
        }

        m_swipeRefresh.setEnabled(enable);

    }



    /**
     * Collects forms for one display context, then any drafts whose form matches the context or
     * the alternate one, headed by a saved-forms row. Each context string is wrapped in semicolons
     * so only whole entries match: ";main;training;" contains ";main;" but ";maintenance;" does
     * not. Hidden forms are never listed. Each listed draft's uniqueId is appended to
     * m_SavedFormIds.
     */
    private List<IconTwoLineListItem> createFormList(String formDisplayContext, String alternateFormDisplayContext) {

        formDisplayContext = ";" + formDisplayContext + ";";
        alternateFormDisplayContext = ";" + alternateFormDisplayContext + ";";

        List<IconTwoLineListItem> lines = new ArrayList<IconTwoLineListItem>();
        IconTwoLineListItem line = null;
        AirMobilityFormCollection formCollection = getAmApplication().getFormCollection();

        // A null or empty collection skips straight to the drafts.
        if (formCollection != null && formCollection.isEmpty() == false) {
            for (int i = 0; i < formCollection.size(); i++) {

                AirMobilityFormIndex formIndex = formCollection.getFormIndex(i);

                String formsDisplayContext = formIndex.getDisplayContexts();
                formsDisplayContext = ";" + formsDisplayContext + ";";

                if ((!formIndex.isHidden() && formsDisplayContext.indexOf(formDisplayContext) >= 0)) {

                    String subtitle = formIndex.getSubtitle();
                    if (StringUtils.isEmpty(subtitle)) {
                        subtitle = getString(R.string.form);
                    }
                    line = new IconTwoLineListItem(formIndex.getTitle(),
                            subtitle,
                            false,
                            IconUtils.FormCategoryToIconId(formIndex.getCategoryId()),
                            formIndex.getId(),
                            null,
							false,
							null);
                    // Copies the form's display color onto its row.
                    line.displayColor = formIndex.displayColor;
                    lines.add(line);
                }
            }
        }

        SavedRecordStore savedRecordStore = new SavedRecordStore(this);


        ArrayList<SavedRecordStore.RecordData> savedRecordCollection = new ArrayList<>();

        try {
            savedRecordCollection = savedRecordStore.getRecordCollection();
        } catch (Exception ex) {}
        
        // Drafts are matched to forms by parsing their formId; an unparsable id becomes 0.
        if (savedRecordCollection != null && savedRecordCollection.size() > 0) {

            boolean addHeader = true;

            for (SavedRecordStore.RecordData recordData : savedRecordCollection) {

                Long formId = LongUtils.tryParseLong(recordData.formId, 0L);

                long lFormIdLong = LongUtils.tryParseLong(recordData.formId, 0L);

                if (formCollection != null && formCollection.isEmpty() == false) {
                    for (int i = 0; i < formCollection.size(); i++) {

                        AirMobilityFormIndex formIndex = formCollection.getFormIndex(i);

                        if (formIndex.getId() == formId) {

                            // A form without display contexts counts as "main" for drafts only;
                            // the form loop above does not apply this default.
                            String sFormDisplayContexts = formIndex.getDisplayContexts();
                            if (StringUtils.isEmpty(sFormDisplayContexts))
                                sFormDisplayContexts = "main";

                            sFormDisplayContexts = ";" + sFormDisplayContexts + ";";

                            if (!formIndex.isHidden() && (sFormDisplayContexts.indexOf(formDisplayContext) >= 0 || sFormDisplayContexts.indexOf(alternateFormDisplayContext) >= 0)) {

                                // The header is added once, before the first matching draft, and
                                // the row just above it loses its bottom line.
                                if (addHeader) {

                                    addHeader = false;

                                    lines.add(new IconTwoLineListItem(getString(R.string.saved_forms_title)));

                                    // The last form line above the saved forms header gets no line below it.
                                    if (line != null)
                                        line.lineBelow = false;
                                }

                                // A draft row carries the form id as Id and the draft uniqueId as
                                // TaskId, which onItemClick uses to reopen the draft.
                                line = new IconTwoLineListItem(recordData.title,
                                        recordData.description,
                                        false,
                                        IconUtils.FormCategoryToIconId(formId.intValue()),
                                        lFormIdLong,
                                        recordData.uniqueId,
                                        false,
                                        null);

                                lines.add(line);

                                m_SavedFormIds = m_SavedFormIds + recordData.uniqueId;
                            }
                        }
                    }
                }

            }
        }

        return lines;
    }







	/**
	 * Rebuilds all six lists and their adapters from the stores; synchronized on this, like
	 * updateMainMenu. Order matters: list views exist before adapters are set, m_SavedFormIds is
	 * reset before the three createFormList calls, and each layout is emptied before its list view
	 * is added again, since a view can have only one parent.
	 */
	public synchronized void showMainMenu() {

        // Create the AirMobility directory if it doesn't already exist.
        createAmDirectory();

		m_lastInstance = this;

		m_formsListView = CreateListViewIfNeeded(m_formsListView);
        m_formsListView.setDivider(null);

        m_trainingListView = CreateListViewIfNeeded(m_trainingListView);
        m_trainingListView.setDivider(null);

        m_linksListView = CreateListViewIfNeeded(m_linksListView);
        m_linksListView.setDivider(null);

        m_resourcesListView = CreateListViewIfNeeded(m_resourcesListView);
        m_resourcesListView.setDivider(null);

        m_newsListView = CreateListViewIfNeeded(m_newsListView);
        m_newsListView.setDivider(null);

        if (m_visibleListView == null) {
            m_visibleListView = m_formsListView;
        }

        m_newsListView.setClipToPadding(false);
        // 16 dp to pixels, rounded: density 2.0 gives 32.5, stored as 32; density 1.5 gives 24.5,
        // stored as 24.
        int pixelsFromDp = (int)(16 * getResources().getDisplayMetrics().density + 0.5f);
        m_newsListView.setPadding(0, pixelsFromDp, 0, 0);

        m_settingsListView = CreateListViewIfNeeded(m_settingsListView);
        m_settingsListView.setDivider(null);

        // initialize list of forms that have been saved as drafts
        m_SavedFormIds = "";

        // Show forms in the m_formsListView.
        final List<IconTwoLineListItem> formLines = createFormList("main", "appBar");

        // Show forms in the m_trainingListView.
        final List<IconTwoLineListItem> trainingLines = createFormList("training", null);

        // Show forms in the m_linksListView.
        final List<IconTwoLineListItem> linksLines = createFormList("links", null);

        // Show resources in the m_resourcesListView.
        List<IconTwoLineListItem> lines = new ArrayList<IconTwoLineListItem>();
		IconTwoLineListItem line = null;
        List<AirMobilityResourceCategoryIndex> rootCategories = new ResourceCategoryStore(this)
                .getResourceCategoryCollection();

        // Build the resource category hierarchy so that categories that have no children and don't
        // hold any resources directly will not be displayed to the user.
        HashMap<Long, Boolean> usedCategories = new HashMap<Long, Boolean>();
        // Marks categories that hold at least one resource not flagged is_deleting, then, in one
        // pass in list order, marks the parent of each marked child. Example: a resource in
        // category 7 whose parent is 3 marks 7, then 3, so root 3 is listed, while a root with no
        // marked child and no resource is not.
        List<AirMobilityResourceIndex> resourceList =
                (new ResourceStore(this)).getResourceCollection(null);
        if (resourceList != null) {
            for (AirMobilityResourceIndex resource : resourceList) {
                if (resource.is_deleting != true)
                    usedCategories.put(new Long(resource.category_id), true);
            }
        }
        if (rootCategories != null) {
            for (AirMobilityResourceCategoryIndex category : rootCategories) {
                if (category.getParentId() != 0) {
                    if (usedCategories.containsKey(new Long(category.getId())))
                        usedCategories.put(new Long(category.getParentId()), true);
                }
            }
        }

        if (rootCategories != null && rootCategories.isEmpty() == false) {
            for (int i = 0; i < rootCategories.size(); i++) {
                AirMobilityResourceCategoryIndex resourceCategory = rootCategories.get(i);

                // Only roots, with a parent id of zero or less, are listed, and only when marked.
                if (resourceCategory.getParentId() <= 0 && usedCategories.containsKey(new Long(resourceCategory.getId()))) {
                    line = new IconTwoLineListItem(resourceCategory.getTitle(),
                    getString(R.string.resource_category),
                    false,
    				IconUtils.ResourceCategoryToIconId((int) resourceCategory.getId()),
                    resourceCategory.getId(),
					null,
					false,
					null);
                    lines.add(line);
                }
            }
        }

        // Show news items in the m_newsListView.
        List<NewsListItem> newslines = new ArrayList<NewsListItem>();

        NewsItemStore newsItemStore = new NewsItemStore(this);
        List<AirMobilityNewsItemIndex> newsItems = newsItemStore.getCollection(null);
        if (newsItems != null && newsItems.isEmpty() == false) {
            for (int i = 0; i < newsItems.size(); i++) {
                AirMobilityNewsItemIndex newsItemIndex = newsItems.get(i);

                // Category entries are skipped; an item's own nonzero icon id, looked up in
                // IconUtils.iconIdNumbers, replaces the icon of its category.
                if (newsItemIndex.m_bCategory) {
                    continue;
                }
                int iNewsIconId = IconUtils.SmallNewsCategoryToIconId((int) newsItemIndex.m_CategoryID);
                if (newsItemIndex.m_IconId != 0) {
                    iNewsIconId = IconUtils.iconIdNumbers[(int) newsItemIndex.m_IconId];
                }

                // Each news row gets the key "n" plus its item id, e.g. item 15 becomes "n15", and
                // its timestamp converted to a date.
                newslines.add(new NewsListItem(newsItemIndex.m_Title,
                        newsItemIndex.m_Subtitle,
                        "n" + Long.toString(newsItemIndex.m_ItemId),
                        newsItemIndex.m_ItemId,
                        DateUtils.LongToDate( newsItemIndex.m_Timestamp ),
                        iNewsIconId,
                        newsItemIndex.m_Subject,
                        newsItemIndex.m_Source,
						newsItemIndex.m_IconColor));
            }
        }

        // Show settings in the m_settingsListView.
		Collections.sort(m_settingsMenuItemList);

		// The sorted settings entries are copied into a fresh list for the adapter, so the adapter
		// holds its own list.
		List<IconTwoLineListItem> iconTwoLineListItemsList = new ArrayList<IconTwoLineListItem>();

		for( IconTwoLineListItem iconMenuItem : m_settingsMenuItemList ) {

			iconTwoLineListItemsList.add( iconMenuItem );
		}

		m_formsListView.setAdapter(new IconTwoLineListAdapter(this, formLines));
        m_trainingListView.setAdapter(new IconTwoLineListAdapter(this, trainingLines));
        m_linksListView.setAdapter(new IconTwoLineListAdapter(this, linksLines));
        m_resourcesListView.setAdapter(new IconTwoLineListAdapter(this, lines));
        m_newsListView.setAdapter(new NewsListItemAdapter(this, newslines, false));
        m_settingsListView.setAdapter(new IconTwoLineListAdapter(this, iconTwoLineListItemsList));

        // The first form row is selected only when the forms list has rows.
        if (!formLines.isEmpty())
            m_formsListView.setSelection(0);

		// Existing layouts are emptied, detaching the list views before they are added again;
		// without layouts new ones are inflated, but those are not placed in any container here.
		if( m_formsLayout != null ) {
			
			m_formsLayout.removeAllViews();
            m_trainingLayout.removeAllViews();
            m_linksLayout.removeAllViews();
            m_resourcesLayout.removeAllViews();
            m_newsLayout.removeAllViews();
            m_settingsLayout.removeAllViews();
        } else {
			m_formsLayout =
                    (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);

            m_trainingLayout =
                    (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);

            m_linksLayout =
                    (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);

            m_resourcesLayout =
                    (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);

            m_newsLayout =
                    (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);

            m_settingsLayout =
                    (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
        }

        m_formsLayout.addView( m_formsListView );
        m_formsListView.focusableViewAvailable( m_formsListView );

        m_trainingLayout.addView( m_trainingListView );
        m_trainingListView.focusableViewAvailable( m_trainingListView );

        m_linksLayout.addView( m_linksListView );
        m_linksListView.focusableViewAvailable( m_linksListView );

        m_resourcesLayout.addView( m_resourcesListView );
        m_resourcesListView.focusableViewAvailable( m_resourcesListView );

        m_newsLayout.addView( m_newsListView );
        m_newsListView.focusableViewAvailable( m_newsListView );

        m_settingsLayout.addView( m_settingsListView );
        m_settingsListView.focusableViewAvailable( m_settingsListView );

        // Focus goes to the forms list whichever tab is showing.
        m_formsListView.requestFocus();
	}

    /**
     * Shows navigation buttons 0 to 2 and shows 3 and 4 unless "noLinksAndTraining" is true, with
     * false as the default here.
     */
    private void setVisibleNavButtons() {

        BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.navigation);

        ShowNavButton(navView, 0, true);
        ShowNavButton(navView, 1, true);
        ShowNavButton(navView, 2, true);

        Boolean noLinksAndTraining = getAmApplication().getConfigValues().getBooleanValue("noLinksAndTraining", false);
        ShowNavButton(navView, 3, !noLinksAndTraining);
        ShowNavButton(navView, 4, !noLinksAndTraining);

        final BottomNavigationMenuView menuView = (BottomNavigationMenuView) navView.getChildAt(0);

        menuView.invalidate();

    }

    public static void launchFormActivity(Activity activity, String sFormId, String sTaskId, String sUniqueId, Bundle bundle) {

        Intent intent = new Intent(Intent.ACTION_MAIN);

        intent.setComponent(new ComponentName(
                CustomApplication.getAppContext().getPackageName(),
                FormActivity.class.getName()));
        intent.setData(Uri.parse("form://launch/" + sFormId));

        if (bundle != null) {
            intent.putExtra("savedFormBundle", bundle);
        }

        if (sTaskId != null)
        {
            intent.putExtra("taskId", sTaskId);
        }

        if (sUniqueId != null)
        {
            intent.putExtra("uniqueId", sUniqueId);
        }

        if (activity == null) {
            CustomApplication.getAppContext().startActivity(intent);
        } else {
            activity.startActivityForResult(intent, 0);
        }

    }

    /**
     * This method will optionally take the user to a saved form depending on
     * whether or not a saved form exists.
     *
     * @param activity
     * Calling activity or null
     * @param sFormId
     * Form Id
     * @param sTaskId
     * Task Id
     * @param CurrentContext
     * Context for the dialog, or null to launch the form directly
     */
    public static void launchForm(Activity activity, String sFormId, String sTaskId, Context CurrentContext) {

        // A null context opens the form at once with the form id as its unique id and no draft
        // check. Otherwise the unique id is the form uniquifier plus the form id, and the draft
        // under that key decides: none opens a blank form, one with "autoLoad" true opens
        // directly, and any other asks the user.
        boolean formSaved = false;

        if (CurrentContext == null) {
            launchFormActivity(activity, sFormId, sTaskId, sFormId, null);
            return;
        }

        String sUniqueId = FormsManager.getFormUniquifier() + sFormId;

        // Checks for a saved instance of the form.
        List<SavedRecordStore.RecordData> savedRecordCollection =
                new ArrayList<SavedRecordStore.RecordData>();

        SavedRecordStore savedRecordStore = new SavedRecordStore(CustomApplication.getAppContext());

        try {
            SavedRecordStore.RecordData recordData =
                    savedRecordStore.getRecordData(sUniqueId);
            if (recordData != null) {
                savedRecordCollection.add(recordData);
            }
        } catch (Exception ex) {
            // A failed draft read is reported silently through ACRA and then treated as no draft.
            ACRA.getErrorReporter().handleSilentException(ex);
        }

        // If the form wasn't saved, proceed normally.
        if (savedRecordCollection.isEmpty() == false) {
            formSaved = true;
        }

        if (formSaved) {
            // There is a saved form that corresponds to this one.

            final SavedRecordStore.RecordData recordData = savedRecordCollection.get(0);

            // Auto-loaded drafts open with no task id and the plain form id as unique id.
            if (recordData.bundle.getBoolean("autoLoad")) {

                // The saved form is loaded automatically.
                launchFormActivity(activity, sFormId, null, sFormId, recordData.bundle);
                return;

            }
            else {

                // pop up a dialog to ask the user if they would like to load a draft or not
                new AlertDialog.Builder(CurrentContext)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.saved_data_name)
                        .setMessage(R.string.saved_data_description)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Log the abandoned draft and open a fresh form.
                                String sKey = "\"" + recordData.title + "\" ";

                                // The log key is the draft title in quotes followed by a space,
                                // e.g. title Site Check gives "\"Site Check\" ".
                                new DiagnosticsLogStore(CurrentContext).update(sKey, R.string.saved_form_abandoned);

                                launchFormActivity(activity, sFormId, sTaskId, sUniqueId, null);
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // This restores the transaction state of a form that the user
                                // was in the process of filling out.
                                launchFormActivity(activity, sFormId, sTaskId, sUniqueId, recordData.bundle);
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();

                // The Cancel button only closes the dialog; the form opens later, from the Yes or
                // No handler.
                return;
            }
        }

        launchFormActivity(activity, sFormId, sTaskId, sUniqueId, null);
    }

    /**
     * Opens NewsItemActivity with the id as the "id" extra.
     */
    protected void launchNewsItem(String id) {

		new Intent( Intent.ACTION_MAIN );
		Intent intent = new Intent(this, NewsItemActivity.class);
    	intent.putExtra("id", id);
        startActivity(intent);

    }

    /**
     * Opens ResourceCategoryActivity with the id as the "id" extra.
     */
    protected void launchResourceCatItem(String id) {

		new Intent(Intent.ACTION_MAIN);
		Intent intent = new Intent(this, ResourceCategoryActivity.class);
    	intent.putExtra("id", id);
        startActivity(intent);

    }
	
    protected void launchAboutPage() {

		new Intent( Intent.ACTION_MAIN );
		Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);

    }

    protected void launchPrivacyPage() {

        new Intent(Intent.ACTION_MAIN);
        Intent intent = new Intent(this, PrivacyActivity.class);
        startActivity(intent);

    }

    protected void launchDiagnosticsPage() {

        new Intent(Intent.ACTION_MAIN);
        Intent intent = new Intent(this, DiagnosticsActivity.class);
        startActivity(intent);
    }

    protected void launchSettingsPage() {

        new Intent(Intent.ACTION_MAIN);
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }



	/**
	 * Chooses the text by count: 0 gives the empty-outbox text, 1 the single-record text, and any
	 * other count is formatted into outbox_count_text, e.g. 5 fills its placeholder with 5; the
	 * result is shown under the outbox status title.
	 */
	protected void displayOutboxStatus(int iNumberRecords) {

		StringBuffer stringBuffer = new StringBuffer();
		
		if( iNumberRecords == 0 ) {

			stringBuffer.append(getString(R.string.outbox_empty));
		}
		else if( iNumberRecords == 1 ) {

			stringBuffer.append( getString(R.string.outbox_one) );
		}
		else {
			stringBuffer.append( String.format( getString(R.string.outbox_count_text), iNumberRecords ) );
		}

		MainActivity.displayMessage(
			this, 
			getString(R.string.outbox_status), 
			stringBuffer.toString(), null );
	}

    /**
     * Returns true when records are waiting and the prompt was shown, false when the outbox is
     * empty, so callers can go on at once. The dialog cannot be dismissed without a button: Yes
     * starts manual outbox processing and then runs runAfterYes, No cancels and runs runAfterNo;
     * null runnables are skipped.
     */
    public static boolean doManualOutboxCheck(Runnable runAfterYes, Runnable runAfterNo) {

        // Displays a dialog to the user asking them to submit the Outbox if
        // there are records in the Outbox.


        OutboxStore outboxStore = new OutboxStore(CustomApplication.getAppContext());

        final int outboxSize = outboxStore.size();

        if( outboxSize>0 ) {

            // First confirm with the user as to whether or not they would like to submit now.
            new AlertDialog.Builder(m_lastInstance != null ? m_lastInstance : CustomApplication.getAppContext())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.outbox_name)
                    .setCancelable(false)
                    .setMessage(R.string.submit_now_question)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            OutboxService.processManually(CustomApplication.getAppContext());
                            if (runAfterYes != null) runAfterYes.run();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){

                        public void onClick(DialogInterface dialog, int which){

                            dialog.cancel();
                            if (runAfterNo != null) runAfterNo.run();
                        }
                    })
                    .show();

            return true;
        }

        return false;
    }


    /**
     * Clears local last-field values and runs RetrieveFormsRunnable through a RetrieveFormsHandler
     * with this activity as form listener; the completion goes to handleEndRetrieveForms.
     */
    public void retrieveForms(Context context) {

        new LastFieldValueStore(this).removeLocalValues();

        RetrieveFormsHandler handler = new RetrieveFormsHandler(this,
                new BackgroundHandlerCompletion() {
                    public void CompletionHandler(boolean bSuccess, String sErrorMessage) {
                        handleEndRetrieveForms(bSuccess, sErrorMessage);
                    }
                });

        handler.begin(new RetrieveFormsRunnable(this, getAmApplication(), this, handler));
    }


    /**
     * Builds the background-download dialog: spinner position 0 is enabled and 1 disabled, preset
     * from "backgroundDownloads" (default true). Save writes that key as "true" or "false" through
     * AndroidConfigValues.update; both buttons close the dialog with removeDialog.
     */
    private Dialog showBackgroundDownloadOptions() {

        Boolean backgroundDownloads =
                CustomApplication.getAmApplication().getConfigValues().getBooleanValue("backgroundDownloads", true);

        final View layout = getLayoutInflater().inflate(R.layout.background_download_options, null);

        final Spinner enableSpinner = (Spinner) layout
                .findViewById(R.id.options_enable_spinner);

        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.enabled));
        list.add(getString(R.string.disabled));
        ArrayAdapter<String> gpsTrackingSpinnerAdapter
                = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        gpsTrackingSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        enableSpinner.setAdapter(gpsTrackingSpinnerAdapter);
        enableSpinner.setSelection(backgroundDownloads ? 0 : 1);

        Button save = (Button) layout.findViewById(R.id.options_save_button);
        save.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Vector vector = new Vector();

                Boolean enabled = enableSpinner.getSelectedItemPosition()==0;

                vector.addElement(new String[]{"backgroundDownloads", enabled?"true":"false"});
                ((AndroidConfigValues) getAmApplication().getConfigValues()).update(vector, MainActivity.this);

                removeDialog(OPTIONS_DIALOG);

            }
        });

        Button cancel = (Button) layout.findViewById(R.id.options_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                removeDialog(OPTIONS_DIALOG);
            }
        });

        return new AlertDialog.Builder(this).setTitle("Download Options").setView(
                layout).create();
    }


    /**
     * Builds the small options dialog and stops LocationService as soon as it is built. The photo
     * spinner starts on Medium for a missing or unknown size; Save maps 0 to Small, 2 to Large and
     * anything else to Medium, e.g. position 1 saves "Medium".
     */
    private Dialog showMinimalOptions() {


        // Stop the location service.
        Intent locationIntent = new Intent(this, LocationService.class);
        stopService(locationIntent);

        String photoSize = getAmApplication().getConfigValues().getValue("photoSize");

        final View layout = getLayoutInflater().inflate(R.layout.minimal_options, null);


        final Spinner photoSpinner = (Spinner) layout
                .findViewById(R.id.options_photo_size_spinner);


        List<String> list = new ArrayList<String>();
        list.add("Small");
        list.add("Medium");
        list.add("Large");
        ArrayAdapter<String> photoSpinnerAdapter
                = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        photoSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        photoSpinner.setAdapter(photoSpinnerAdapter);
        int photoSelection = 1;
        if (photoSize == null)
            photoSelection = 1;
        else if (photoSize.equals("Small"))
            photoSelection = 0;
        else if (photoSize.equals("Medium"))
            photoSelection = 1;
        else if (photoSize.equals("Large"))
            photoSelection = 2;
        photoSpinner.setSelection(photoSelection);


        Button save = (Button) layout.findViewById(R.id.options_save_button);
        save.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Vector vector = new Vector();

                int photoSelection = photoSpinner.getSelectedItemPosition();
                String photoSize;
                if (photoSelection == 0)
                    photoSize = "Small";
                else
                if (photoSelection == 2)
                    photoSize = "Large";
                else
                    photoSize = "Medium";

                vector.addElement(new String[]{"photoSize", photoSize});

                ((AndroidConfigValues) getAmApplication().getConfigValues()).update(vector, MainActivity.this);

                // remove the options dialog
                removeDialog(OPTIONS_DIALOG);

            }
        });

        Button cancel = (Button) layout.findViewById(R.id.options_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // remove the options dialog
                removeDialog(OPTIONS_DIALOG);
            }
        });


        return new AlertDialog.Builder(this).setTitle("Options").setView(
                layout).create();
    }


    /**
     * Builds the full options dialog. gpsAuthorizedByUser is normalized and stored first: empty or
     * "false" becomes "disabled", "true" becomes "enabledAlways", other values stay. The emergency
     * alert spinner is shown only when "emergencyAlertTriggerSeconds" is set. Save writes every
     * choice in one update, restarts the emergency service if emergencyAlertStatus changed, starts
     * or stops LocationService, and starts OutboxService when manual submissions are off.
     */
    private Dialog showFullOptions() {

        String gpsAuthorizedByUser =
                getAmApplication().getConfigValues().getValue("gpsAuthorizedByUser");
        String manualSubmissions =
                getAmApplication().getConfigValues().getValue("manualSubmissions");
        String photoSize = getAmApplication().getConfigValues().getValue("photoSize");
        if (StringUtils.isEmpty(photoSize))
            photoSize = "Medium";
        String emergencyAlertTriggerSeconds = getAmApplication().getConfigValues().getValue("emergencyAlertTriggerSeconds");

        boolean emergencyAlertIsRequired = !StringUtils.isEmpty(emergencyAlertTriggerSeconds);

        final View layout = getLayoutInflater().inflate(R.layout.options, null);

        final Spinner gpsTrackingSpinner =
                (Spinner) layout.findViewById(R.id.options_gps_tracking_spinner);

        if (StringUtils.isEmpty(gpsAuthorizedByUser))
        {
            gpsAuthorizedByUser = "disabled";
        }
        else if (gpsAuthorizedByUser.trim().equalsIgnoreCase("false"))
        {
            gpsAuthorizedByUser = "disabled";
        }
        else if (gpsAuthorizedByUser.trim().equalsIgnoreCase("true"))
        {
            gpsAuthorizedByUser = "enabledAlways";
        }
        ((AndroidConfigValues) getAmApplication().getConfigValues()).setValue("gpsAuthorizedByUser", gpsAuthorizedByUser);

        // valueList and list run in parallel: spinner position i shows list entry i and saves
        // valueList entry i, e.g. position 1 saves "enabledAppOnly".
        List<String> valueList = new ArrayList<String>();
        valueList.add("enabledAlways");
        valueList.add("enabledAppOnly");
        valueList.add("disabled");
        List<String> list = new ArrayList<String>();
        list.add("Enabled always");
        list.add("Enabled when applicaiton is running");
        list.add("Disabled");
        ArrayAdapter<String> gpsTrackingSpinnerAdapter
                = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, list);
        gpsTrackingSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gpsTrackingSpinner.setAdapter(gpsTrackingSpinnerAdapter);
        // A stored value not found in valueList leaves selectedPosition at -1 when passed to
        // setSelection.
        int selectedPosition = -1;
        for (int i=0 ; i<valueList.size() ; i++) {
            if (valueList.get(i).equals(gpsAuthorizedByUser)) {
                selectedPosition = i;
                break;
            }
        }
        gpsTrackingSpinner.setSelection(selectedPosition);


        List<String> EmergencyAlertStatusValueList = new ArrayList<String>();
        EmergencyAlertStatusValueList.add("enabled");
        EmergencyAlertStatusValueList.add("disabled");
        List<String> EmergencyAlertStatusList = new ArrayList<String>();
        EmergencyAlertStatusList.add("Enabled");
        EmergencyAlertStatusList.add("Disabled");

        LinearLayout emergencyAlertStatusLayout =
                (LinearLayout) layout.findViewById(R.id.options_ea_status_layout);
        final Spinner emergencyAlertStatusSpinner =
                (Spinner) layout.findViewById(R.id.options_ea_status_spinner);
        if (emergencyAlertIsRequired) {

            // An empty status is shown as disabled.
            String emergencyAlertStatus = getAmApplication().getConfigValues().getValue("emergencyAlertStatus");
            if (StringUtils.isEmpty(emergencyAlertStatus))
            {
                ((AndroidConfigValues) getAmApplication().getConfigValues()).setValue("gpsAuthorizedByUser", "disabled");
                emergencyAlertStatus = "disabled";
            }

            ArrayAdapter<String> eaSpinnerAdapter;
            eaSpinnerAdapter
                    = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, EmergencyAlertStatusList);
            eaSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            emergencyAlertStatusSpinner.setAdapter(eaSpinnerAdapter);
            int eaSelectedPosition = -1;
            for (int i=0 ; i<EmergencyAlertStatusValueList.size() ; i++) {
                if (EmergencyAlertStatusValueList.get(i).equals(emergencyAlertStatus)) {
                    eaSelectedPosition = i;
                    break;
                }
            }
            emergencyAlertStatusSpinner.setSelection(eaSelectedPosition);
            emergencyAlertStatusLayout.setVisibility(View.VISIBLE);
        }

        final CheckBox manualSubmissionsCb =
                (CheckBox) layout.findViewById(R.id.options_manual_submissions_checkbox);
        // Checked only for "true", trimmed and in any case.
        manualSubmissionsCb.setChecked(manualSubmissions!=null&&manualSubmissions.trim()
                .equalsIgnoreCase("true") );


        final Spinner photoSpinner = (Spinner) layout
                .findViewById(R.id.options_photo_size_spinner);


        List<String> plist = new ArrayList<String>();
        plist.add("Small");
        plist.add("Medium");
        plist.add("Large");
        ArrayAdapter<String> photoSpinnerAdapter
                = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, plist);
        photoSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        photoSpinner.setAdapter(photoSpinnerAdapter);

        // The photo size was defaulted to Medium above, so only a stored size other than the three
        // names leaves pos at -1.
        int pos = -1;
        for (int i=0 ; i<plist.size() ; i++) {
            if (plist.get(i).equals(photoSize)) {
                pos = i;
                break;
            }
        }
        photoSpinner.setSelection(pos);


        Button save = (Button) layout.findViewById(R.id.options_save_button);
        save.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Vector vector = new Vector();

                int selectedSpinnerIndex =
                        gpsTrackingSpinner.getSelectedItemPosition();
                String gpsAuthorizedByUser = valueList.get(selectedSpinnerIndex);

                vector.addElement(new String[]{"gpsAuthorizedByUser", gpsAuthorizedByUser});

                if (emergencyAlertIsRequired) {
                    selectedSpinnerIndex = emergencyAlertStatusSpinner.getSelectedItemPosition();
                    String emergencyAlertStatus = EmergencyAlertStatusValueList.get(selectedSpinnerIndex);
                    vector.addElement(new String[]{"emergencyAlertStatus", emergencyAlertStatus});
                }

                vector.addElement(new String[]{"manualSubmissions",
                        manualSubmissionsCb.isChecked()?"true":"false"});

                int photoSelection = photoSpinner.getSelectedItemPosition();
                String photoSize = plist.get(photoSelection);

                vector.addElement(new String[]{"photoSize", photoSize});

                // update returns the entries it changed as String arrays whose first element is
                // the key; only a changed emergencyAlertStatus restarts the emergency service.
                Vector updatedKeys = ((AndroidConfigValues) getAmApplication().getConfigValues()).update(vector, MainActivity.this);

                for (int i=0 ; i<updatedKeys.size() ; i++) {
                    String key = ((String[]) updatedKeys.elementAt(i))[0];
                    if (key.equals("emergencyAlertStatus")) {
                        EmergencyAlertService.startEmergencyService(MainActivity.this);
                    }
                }


                // Refresh the location service.

                Intent locationIntent = new Intent(MainActivity.this, LocationService.class);
                // Both "enabledAlways" and "enabledAppOnly" start the service; "disabled" stops
                // it.
                if (gpsAuthorizedByUser.startsWith("enabled")) {
                    startService(locationIntent);
                } else {
                    stopService(locationIntent);
                }

                if (!manualSubmissionsCb.isChecked()) {
                    // Start the OutboxService.
                    Intent outboxServiceIntent = new Intent(MainActivity.this, OutboxService.class);
                    startService(outboxServiceIntent);
                }

                // remove the options dialog
                removeDialog(OPTIONS_DIALOG);

            }
        });

        Button cancel = (Button) layout.findViewById(R.id.options_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // remove the options dialog
                removeDialog(OPTIONS_DIALOG);
            }
        });


        return new AlertDialog.Builder(this).setTitle("Options").setView(
                layout).create();
    }


    /**
     * Rebuilds the lists only on page 0; synchronized with showMainMenu on this instance.
     */
    public synchronized void updateMainMenu() {


        if (m_iMenuPage == 0) {
			showMainMenu();
		}
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        if (id == OPTIONS_DIALOG) {

            return showMinimalOptions();

        } else if (id == BACKGROUND_OPTIONS_DIALOG) {

            return showBackgroundDownloadOptions();

        }

        return super.onCreateDialog(id);
    }

    /**
     * Shows an alert dialog with the error title and the message; afterMessage, when given, is
     * called with true after OK.
     */
    public static void displayError(Context context, String message, final AfterMessage afterMessage) {

        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (afterMessage != null)
                            afterMessage.afterMessageHandler(true);
                    }
                })
                .show();
    }

    /**
     * Same pattern as displayError, with an info icon and the given title.
     */
    public static void displayMessage(Context context, String title, String message, final AfterMessage afterMessage) {

        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (afterMessage != null)
                            afterMessage.afterMessageHandler(true);
                    }
                })
                .show();

    }

    /**
     * Uses the appTitle string resource as the dialog title.
     */
    public static void displayMessage(Context context, String message, final AfterMessage afterMessage) {
        displayMessage(context, context.getString(R.string.appTitle), message, afterMessage);
    }

    /**
     * Callback run when a message dialog's OK button is pressed; the shown callers pass true and
     * ignore the returned int.
     */
    public interface AfterMessage {
        int afterMessageHandler(boolean yesOrOk);
    }

}
