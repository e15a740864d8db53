package com.lorvafen.airmobility.client;

/**
 * Names of the entries read and written through ConfigValues. The string values are the actual
 * lookup keys, so renaming a constant is harmless, but changing its string leaves anything stored
 * under the old text unreachable.
 */
public class ConfigValueKeys
{
    /**
     * These two follow the Java ME application descriptor attribute names, hence the capital
     * letters and hyphens; they must keep that exact spelling to match.
     */
    public static final String MIDLET_VERSION_KEY = "MIDlet-Version";
    public static final String MIDLET_JAR_URL = "MIDlet-Jar-URL";
    public static final String SERVER_API_VERSION_KEY = "serverApiVersion";         
    public static final String EXPERTZONE_URL_KEY = "expertZoneUrl";

	/**
	 * Each server address comes in three variants, plain, test and demo, and the event URLs below
	 * repeat the same split.
	 */
	public static final String SERVER_URL_KEY = "serverUrl";
    public static final String TEST_SERVER_URL_KEY = "testServerUrl";
    public static final String DEMO_SERVER_URL_KEY = "demoServerUrl";
    public static final String SERVER_EVENT_URL = "serverEventUrl";
    public static final String TEST_SERVER_EVENT_URL = "testServerEventUrl";
    public static final String DEMO_SERVER_EVENT_URL = "demoServerEventUrl";

    public static final String SERVER_0000000002 = "server0000000002";
    public static final String EVENT_0000000002 = "event0000000002";
    
    public static final String DEMO_ID_KEY = "demoId";
	public static final String DOC_AND_GPS = "DocAndGPS";
    public static final String DEFAULT_TO_DEMO_ID_KEY = "defaultToDemoId";
    public static final String MAX_SUBMISSION_BYTES = "maxSubmissionBytes";
    public static final String WELCOME_TEXT_KEY = "welcomeText";
    public static final String DEVICE_MANUFACTURER_KEY = "deviceManufacturer";    
    public static final String SECURE_MODE_KEY = "secureMode"; 
    public static final String RUN_ON_STARTUP_KEY = "runOnStartup";
    public static final String EMERGENCY_ALERT_TRIGGER_SECONDS_KEY = "emergencyAlertTriggerSeconds";
    public static final String EMERGENCY_ALERT_FIRE_SECONDS_KEY = "emergencyAlertFireSeconds";   
    public static final String EMERGENCY_ALERT_REPEAT_SECONDS_KEY = "emergencyAlertRepeatSeconds";   
    public static final String EMERGENCY_ALERT_SENSITIVITY_DISTANCE_KEY = "emergencyAlertSensitivityDistance";    
    public static final String EMERGENCY_ALERT_STATUS_KEY = "emergencyAlertStatus";   
    
    public static final String ALWAYS_ON_KEY = "alwaysOn";
	
    public static final String MANUAL_SUBMISSIONS_KEY = "manualSubmissions";    
    public static final String PHOTO_SIZE_KEY = "photoSize";
    /**
     * The constants say DIMENSION while the stored strings say Width; lookups go by the string, so
     * the string is what must stay stable.
     */
    public static final String PHOTO_SMALL_DIMENSION_KEY = "photoSmallWidth";
    public static final String PHOTO_MEDIUM_DIMENSION_KEY = "photoMediumWidth";
    public static final String PHOTO_LARGE_DIMENSION_KEY = "photoLargeWidth";
    public static final String FORM_KEY_FORMAT_KEY = "formKeyFormat";
    public static final String REFRESH_FORMS_AFTER_SUBMISSION_KEY = "refreshFormsAfterSubmission";
    
    public static final String SUBMIT_GPS_WITH_FORM_DATA_KEY = "submitGpsWithFormData";
    public static final String SUBMIT_GPS_BREAD_CRUMBS_KEY = "submitGpsBreadCrumbs";
    public static final String GPS_HOT_FIX_INTERVAL_KEY = "gpsHotFixInterval";
    public static final String GPS_BREAD_CRUMB_CAPTURE_INTERVAL_KEY = "gpsBreadCrumbCaptureInterval";
    public static final String GPS_BREAD_CRUMB_SUBMISSION_INTERVAL_KEY = "gpsBreadCrumbSubmissionInterval";
    public static final String HAS_BB_GPS_BUG_KEY = "hasBbGpsBug";
    public static final String GPS_AUTHORIZED_BY_USER_KEY = "gpsAuthorizedByUser";
    public static final String INCLUDE_GPS_TRACKER_UI_KEY = "includeGpsTrackerUI";
    
    public static final String URL_SUFFIX_KEY = "urlSuffix";
    public static final String APP_TITLE_KEY = "appTitle";
    public static final String AIR_MOBILITY_APPLICATION_CLASS_KEY = "airMobilityApplicationClass";
    public static final String SCREEN_TITLE_KEY = "screenTitle";
    public static final String APPLICATION_UPDATE_URL_KEY = "applicationUpdateUrl";
    public static final String BAR_CODE_APP_UPDATE_URL_KEY = "barCodeAppUpdateUrl";
    public static final String ADDITIONAL_UTILS_URL_KEY = "additionalUtilsUrl";
    
    public static final String ADMIN_PIN_KEY = "adminPIN";
    public static final String ADMIN_ONLY_FUNCTIONS_KEY = "adminOnlyFunctions";
    
    public static final String IMAGE_DIMENSION_BUG_KEY = "imageDimensionBug";
    public static final String HIDE_OUTBOX_COUNT_KEY = "hideOutboxCount";
    
    public static final String VIDEO_LIBRARY_COMMAND_KEY = "videoLibraryCommand";
    public static final String CUSTOM_QUERY_TITLE_KEY = "customQueryTitle";
    public static final String CUSTOM_QUERY_COMMAND_KEY = "customQueryCommand";

    public static final String SUPPORTED_NUMERIC_FLAGS_KEY = "supportedNumericFlags";

    public static final String SERVER_COMMAND_KEY = "serverCommand";

    public static final String SERVER_FORMLIST_PARAM_KEY = "serverFormListParam";

    public static final String SERVER_USES_FORMS_SUMMARY_KEY = "serverUsesFormsSummary";
	public static final String EXPECT_FORM_VISIBILITY_ATTRIBUTE = "expectFormVisibilityAttribute";
    
    public static final String NO_LINKS_AND_TRAINING = "noLinksAndTraining";
    
	public static final String BACKGROUND_DOWNLOADS = "backgroundDownloads";
	public static final String USE_TABBED_HOME_ACTIVITY = "useTabbedHomeActivity";
	public static final String BACKGROUND_IMAGES_CHECKSUM = "backgroundImagesChecksum"; 
	
	public static final String SHOW_WHOLE_INTRO = "showWholeIntro";
	public static final String USER_APP_TITLE = "userAppTitle";
	public static final String USER_APP_COLOR = "userAppColor";
	public static final String USER_APP_BACKGROUND_COLOR = "userAppBgColor";
	public static final String USER_APP_TEXT_COLOR = "userAppTextColor";
	/**
	 * introGraphics and introGraphic differ only by the final s, so check which one is meant
	 * before use.
	 */
	public static final String INTRO_GRAPHICS = "introGraphics";
	public static final String INTRO_GRAPHIC = "introGraphic";
	
	public static final String USER_HOME_BARFORMAT = "userHomeBarFormat";
	public static final String USER_HOME_NEWSFORMAT = "userHomeNewsFormat";
	
	public static final String SUBMISSION_CONFIRMATION_SUPPORTED = "submissionConfirmationSupported";
	public static final String SUBMISSION_CONFIRMATION_ENABLED = "submissionConfirmationEnabled";
	  
	public static final String ACTION_ICON_TAPPED = "actionIconTapped";
	public static final String HIDE_ID_ENTRY = "hideIdEntry";
	
	public static final String LAST_REFRESH_DATE = "lastRefreshDate";
	public static final String LAST_REFRESH_ATTEMPT_DATE = "lastRefreshAttemptDate";
	public static final String FORCE_REFRESH_AFTER_SECONDS = "forceRefreshAfterSeconds";
	  
	public static final String PUSH_NOTIFICATION_TOKEN = "pushNotificationToken";
	public static final String SKIP_FORM_REVIEW = "skipFormReview";
	public static final String BUILD_VARIANT = "buildVariant";
	public static final String DEFAULT_GLOBAL_VALUES = "defaultGlobalValues";
	public static final String SAVED_PASSWORD = "savedPassword";
	public static final String USER_ENTERED_ID = "userEnteredId";
	public static final String CALL_REPORT_NOTATION = "callReportNotation";
	  
	public static final String TRACK_USAGE = "trackUsage";
	public static final String INTERFACE_STYLE = "interfaceStyle";
	
	public static final String PASSWORD_LOGIN = "passwordLogin";
	public static final String ASK_FOR_REAL_ID = "askForRealId";

	/**
	 * The register and recover URLs follow the same plain, test and demo split as the server URLs.
	 */
	public static final String USER_REGISTER_URL = "userRegisterUrl";
	public static final String TEST_USER_REGISTER_URL = "testUserRegisterUrl";
	public static final String DEMO_USER_REGISTER_URL = "demoUserRegisterUrl";
	public static final String USER_RECOVER_URL = "userRecoverUrl";
	public static final String TEST_USER_RECOVER_URL = "testUserRecoverrUrl";
	public static final String DEMO_USER_RECOVER_URL = "demoUserRecoverUrl";
	public static final String ALLOW_DEMO_ID_TRACKING = "allowDemoIdTracking";

	public static final String TOKEN_NEXT_VALUE = "tokenNextValue";
	public static final String TOKEN_MAX_IN_RANGE = "tokenMaxInRange";
		   
	public static final String DEMO_ID_URL = "demoIdUrl";
	public static final String DEMO_ID_URL_IS_STATIC = "demoIdUrlIsStatic";
	
	public static final String USE_ACCESS_CODE_TEXT = "useAccessCodeText";

	public static final String ID_URL_MAPPINGS = "idUrlMappings";
	
	public static final String SHORT_IDS_TO_LONG_IDS = "shortIdsToLongIds";
	
    /**
     * Keys meant to be handled as one set. A constant declared above belongs to it only when it is
     * also named here; SAVED_PASSWORD, USER_ENTERED_ID, CALL_REPORT_NOTATION and the two token
     * keys are declared but not listed. The array follows its own order, not the declaration
     * order.
     */
    public static final String[] ALL_KEYS = 
    {
    	MIDLET_VERSION_KEY,
        MIDLET_JAR_URL,
        SERVER_API_VERSION_KEY,
        EXPERTZONE_URL_KEY,
        SERVER_URL_KEY,
        TEST_SERVER_URL_KEY,
        DEMO_SERVER_URL_KEY,
        SERVER_EVENT_URL,
        TEST_SERVER_EVENT_URL,
        DEMO_SERVER_EVENT_URL,
        SERVER_0000000002,
        EVENT_0000000002,
        DEMO_ID_KEY, 
        DOC_AND_GPS,
        DEFAULT_TO_DEMO_ID_KEY, 
        MAX_SUBMISSION_BYTES,
        WELCOME_TEXT_KEY,
        DEVICE_MANUFACTURER_KEY,
    	SECURE_MODE_KEY, 
    	RUN_ON_STARTUP_KEY,
    	EMERGENCY_ALERT_TRIGGER_SECONDS_KEY, 
    	EMERGENCY_ALERT_FIRE_SECONDS_KEY,
        EMERGENCY_ALERT_REPEAT_SECONDS_KEY,
        EMERGENCY_ALERT_SENSITIVITY_DISTANCE_KEY,
        EMERGENCY_ALERT_STATUS_KEY,
        ALWAYS_ON_KEY,
        MANUAL_SUBMISSIONS_KEY,
        PHOTO_SIZE_KEY, 
        PHOTO_SMALL_DIMENSION_KEY,
        PHOTO_MEDIUM_DIMENSION_KEY,
        PHOTO_LARGE_DIMENSION_KEY,
        FORM_KEY_FORMAT_KEY, 
        REFRESH_FORMS_AFTER_SUBMISSION_KEY,
        SUBMIT_GPS_WITH_FORM_DATA_KEY,
        SUBMIT_GPS_BREAD_CRUMBS_KEY,
        GPS_AUTHORIZED_BY_USER_KEY,
        GPS_HOT_FIX_INTERVAL_KEY,
        USE_TABBED_HOME_ACTIVITY,
        GPS_BREAD_CRUMB_CAPTURE_INTERVAL_KEY,
        GPS_BREAD_CRUMB_SUBMISSION_INTERVAL_KEY,
        HAS_BB_GPS_BUG_KEY,
        INCLUDE_GPS_TRACKER_UI_KEY,
        URL_SUFFIX_KEY,
        APP_TITLE_KEY,
        AIR_MOBILITY_APPLICATION_CLASS_KEY,
        SCREEN_TITLE_KEY,
        APPLICATION_UPDATE_URL_KEY,
        BAR_CODE_APP_UPDATE_URL_KEY,
        ADDITIONAL_UTILS_URL_KEY,
        ADMIN_PIN_KEY,
        ADMIN_ONLY_FUNCTIONS_KEY,
        IMAGE_DIMENSION_BUG_KEY,
        HIDE_OUTBOX_COUNT_KEY,
        VIDEO_LIBRARY_COMMAND_KEY,
        CUSTOM_QUERY_TITLE_KEY,
        CUSTOM_QUERY_COMMAND_KEY,
        SUPPORTED_NUMERIC_FLAGS_KEY,
        SERVER_COMMAND_KEY,
        SERVER_FORMLIST_PARAM_KEY,
    	SERVER_USES_FORMS_SUMMARY_KEY,
    	EXPECT_FORM_VISIBILITY_ATTRIBUTE,
        NO_LINKS_AND_TRAINING,
        BACKGROUND_DOWNLOADS,
        USE_TABBED_HOME_ACTIVITY,
        BACKGROUND_IMAGES_CHECKSUM,
        SHOW_WHOLE_INTRO,
        USER_APP_TITLE,
        USER_APP_COLOR,
        USER_APP_BACKGROUND_COLOR,
        USER_APP_TEXT_COLOR,
        INTRO_GRAPHICS,
        INTRO_GRAPHIC,
        USER_HOME_BARFORMAT,
        USER_HOME_NEWSFORMAT,
        SUBMISSION_CONFIRMATION_SUPPORTED,
        SUBMISSION_CONFIRMATION_ENABLED,
        ACTION_ICON_TAPPED,
        HIDE_ID_ENTRY,
    	LAST_REFRESH_DATE,
    	LAST_REFRESH_ATTEMPT_DATE,
    	FORCE_REFRESH_AFTER_SECONDS,
    	PUSH_NOTIFICATION_TOKEN,
    	SKIP_FORM_REVIEW,
    	BUILD_VARIANT,
    	DEFAULT_GLOBAL_VALUES,
    	TRACK_USAGE,
    	INTERFACE_STYLE,
    	PASSWORD_LOGIN,
    	ASK_FOR_REAL_ID,
    	USER_REGISTER_URL,
    	TEST_USER_REGISTER_URL,
    	DEMO_USER_REGISTER_URL,
    	USER_RECOVER_URL,
    	TEST_USER_RECOVER_URL,
    	DEMO_USER_RECOVER_URL,
    	DEMO_ID_URL,
    	DEMO_ID_URL_IS_STATIC,	
    	ALLOW_DEMO_ID_TRACKING,
    	USE_ACCESS_CODE_TEXT,
    	ID_URL_MAPPINGS,
    	SHORT_IDS_TO_LONG_IDS
    };
    

}
