/*
 * Implements the shared AirMobilityApplication contract on Android. It holds the device's identity
 * (client identifier, password, GUID), its configuration values and the cached form collection,
 * and the constructor loads all of these from their stores. The first three characters of the
 * identifier choose the server, test or demo URLs: getPrefixValue and getPrefix read that prefix,
 * and the URL getters map it to configuration keys. getSubmissionParameters builds the name/value
 * pairs sent with each request. Static helpers draw display XML into a LinearLayout, find the
 * external "airmobility" directory, and clear local stores when the ID changes or before a
 * refresh.
 */
package com.lorvafen.airmobility.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.AirMobilityApplication;
import com.lorvafen.airmobility.client.AirMobilityClientFactory;
import com.lorvafen.airmobility.client.AirMobilityUtils;
import com.lorvafen.airmobility.client.ConfigValues;
import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.background.SaveRecordHandler;
import com.lorvafen.airmobility.client.android.background.SaveRecordRunnable;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityClientFactory;
import com.lorvafen.airmobility.client.android.gps.GpsFixData;
import com.lorvafen.airmobility.client.android.nfc.ParsedNdefRecord;
import com.lorvafen.airmobility.client.android.service.EmergencyAlertService;
import com.lorvafen.airmobility.client.android.service.LocationService;
import com.lorvafen.airmobility.client.android.storage.CompletedTaskStore;
import com.lorvafen.airmobility.client.android.storage.FormStore;
import com.lorvafen.airmobility.client.android.storage.GpsStatusStore;
import com.lorvafen.airmobility.client.android.storage.GpsStore;
import com.lorvafen.airmobility.client.android.storage.GuidStore;
import com.lorvafen.airmobility.client.android.storage.IdStore;
import com.lorvafen.airmobility.client.android.storage.LastFieldValueStore;
import com.lorvafen.airmobility.client.android.storage.NewsItemStore;
import com.lorvafen.airmobility.client.android.storage.OutboxStatusStore;
import com.lorvafen.airmobility.client.android.storage.OutboxStore;
import com.lorvafen.airmobility.client.android.storage.PhotoStore;
import com.lorvafen.airmobility.client.android.storage.RefreshDataStore;
import com.lorvafen.airmobility.client.android.storage.ResourceCategoryStore;
import com.lorvafen.airmobility.client.android.storage.ResourceStore;
import com.lorvafen.airmobility.client.android.storage.SavedRecordStore;
import com.lorvafen.airmobility.client.android.storage.WhittledValuesStore;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.android.utils.WhereClause;
import com.lorvafen.airmobility.client.field.TokenAirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.AirMobilityFormCollection;
import com.lorvafen.airmobility.client.form.AirMobilityFormCommands;
import com.lorvafen.airmobility.client.form.AirMobilityFormIndex;
import com.lorvafen.airmobility.client.storage.RefreshDataIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.xml.Document;
import com.lorvafen.airmobility.client.xml.Node;
import com.lorvafen.airmobility.client.xml.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import org.acra.ACRA;

/**
 * Most state lives in instance fields that the constructor fills. The static helpers reach the
 * running instance through CustomApplication.getAmApplication().
 */
public class AndroidAirMobilityApplication implements AirMobilityApplication
{
	/**
	 * Full login identifier, which may carry a prefix: a 3-digit prefix on a 13-digit number, or a
	 * 5-character ".NNN." partner prefix. It is null until IdStore returns a non-empty id or
	 * setClientIdentifier is called.
	 */
	protected String m_sClientIdentifier;
	/**
	 * Kept in memory only. saveClientPassword writes it to the "savedPassword" config value, and
	 * the constructor reads it back from there.
	 */
	protected String m_Password;
	/**
	 * Per-install GUID loaded from GuidStore. getSubmissionParameters sends it as "deviceGUID"
	 * when it is not empty.
	 */
	protected String m_sGuid;
    protected AndroidConfigValues m_configValues;
    protected String m_sDeviceModel;
    protected String m_sDeviceOsVersion;
    protected String m_sClientVersion;
    /**
     * NDEF records handed over by the NFC code and held here so another component can read them
     * later.
     */
    protected List<ParsedNdefRecord> m_parsedNdefRecordList;
    protected AndroidServerUtils m_serverUtils = new AndroidServerUtils(this);
    /**
     * Form index only, loaded without each form's XML. It is set to null when the stores are
     * cleared, so callers must handle null.
     */
    protected AirMobilityFormCollection m_formCollection;
    protected boolean m_isTablet = false;
    /**
     * Held only for get/set by other components; nothing in this class reads it.
     */
    protected String m_sEmergencyAlertFormId = null;

    /**
     * Config values must be initialised first, because the password lookup below reads them. Each
     * stored value is copied into a field only when the store returns a non-empty string, so the
     * field otherwise stays null.
     */
    public AndroidAirMobilityApplication(Context context) {
        m_configValues = new AndroidConfigValues();
        m_configValues.init(context);

        m_sDeviceModel = Build.MODEL;
        m_sDeviceOsVersion = Build.VERSION.RELEASE;

        AirMobilityFormCommands.initialize(null);

        // Initialize our identification values.
        // Use get<value> methods. These methods may involve database work, etc.
        IdStore idStore = new IdStore(context);
        String sId = idStore.getId();
        if (!StringUtils.isEmpty(sId))
            m_sClientIdentifier = sId;

        // Returns whatever the config holds under "savedPassword", which may be empty or null on
        // first run.
        m_Password = getConfigValues().getValue("savedPassword");

        // Use the get<value> method here as well. GUID needs to be a part of every submission.
        GuidStore guidStore = new GuidStore(context);
        String sGuid = guidStore.getGuid();
        if (!StringUtils.isEmpty(sGuid))
            setGuid(sGuid);

        // If the package lookup throws NameNotFoundException, sVersion stays null and
        // getClientVersion returns null.
        PackageManager pm = context.getPackageManager();
        String sVersion = null;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            sVersion = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException excp) {
        }

        m_sClientVersion = sVersion;

        // Update our application variable with a collection containing whatever forms we can currently find.
        // Just the form cabinet, without xml (we'll retrieve that individually when needed).
        FormStore formStore = new FormStore(context);
        // The XML is left out to keep startup light; getFormById fetches a full form through the
        // collection when it is needed.
        m_formCollection = formStore.getFormCollectionWithoutXml();

        // See if this is a tablet.
        m_isTablet = AndroidAirMobilityApplication.isTablet(context);
    }
    
    /**
     * Besides storing the id in memory, this tags crash reports sent through ACRA with it. Call
     * saveClientIdentifier to make it persist.
     */
    public void setClientIdentifier(String sId) {
        m_sClientIdentifier = sId;
        ACRA.getErrorReporter().putCustomData("deviceIdentifier", m_sClientIdentifier);
    }

    public void setClientPassword(String sPassword) { m_Password = sPassword; }

    /**
     * Persists the in-memory identifier, which may be null, to IdStore. revertClientIdentifier
     * reads that stored value back.
     */
    public void saveClientIdentifier() {
        IdStore idStore = new IdStore(CustomApplication.getAppContext());
        idStore.setId(m_sClientIdentifier);
    }

    /**
     * Writes through the global application instance's config rather than m_configValues, so the
     * value persists and the constructor picks it up next time.
     */
    public void saveClientPassword() {
        CustomApplication.getAmApplication().getConfigValues().updateValue("savedPassword", m_Password);
    }

    /**
     * Drops any unsaved identifier by reloading the one last stored in IdStore.
     */
    public void revertClientIdentifier() {
        IdStore idStore = new IdStore(CustomApplication.getAppContext());
        m_sClientIdentifier = idStore.getId();
    }

    public void revertClientPassword() {
        IdStore idStore = new IdStore(CustomApplication.getAppContext());
        m_sClientIdentifier = idStore.getId();
        m_Password = CustomApplication.getAmApplication().getConfigValues().getValue("savedPassword");
    }

    /**
     * Checks the format only; the server decides whether the number is real. For example,
     * "9991234567890" passes (13 digits, allowed prefix) and "1234567890" passes (10 digits), but
     * "5551234567890" fails on its prefix and "12345abcde" fails the numeric check.
     */
    public boolean isValidIdNumber(String sIdNumber) {
        if (sIdNumber == null || sIdNumber.length() == 0)
            return false;

        // If password login is enabled, skip the format check and leave
        // the validity decision to the server.
        if (m_configValues.getBooleanValue("passwordLogin", false))
            return true;

        // It must either be 10 or 13 characters long.
        if (sIdNumber.length() != 10 && sIdNumber.length() != 13)
            return false;

        // If it's a 13-digit sIdNumber, make sure it starts with a valid (or test) prefix.
        String sIdPrefix = sIdNumber.substring(0, 3);
        // substring(0, 3) cannot go out of range here, because the length was already confirmed to
        // be 10 or 13. For 10-character ids the prefix is computed but never checked.
        if (sIdNumber.length() == 13 && !sIdPrefix.equals("999") && !sIdPrefix.equals("888") &&
            !sIdPrefix.equals("777") && !sIdPrefix.equals("000") && !sIdPrefix.equals("111"))
            return false;

        // Now make sure it's all numeric.
        if (!StringUtils.isNumeric(sIdNumber))
            return false;

        // It's good. A valid-looking number. That's all we know.
        return true;
    }

    /**
     * Returns XML-style attribute text that goes into a submission, or null when there is no fix
     * or the fix is stale. The form argument is not used.
     */
    public String getAdditionalSubmissionData(AirMobilityForm form) {
        String sAdditionalData;

        // If we have a recent GPS location reading, use that, along with the
        // timestamp of the reading itself.
        GpsFixData gpsFixData = LocationService.getLastFix();
        if (gpsFixData != null) {
            long lTimeOffset = System.currentTimeMillis() - gpsFixData.getTimestamp();
            // 20 minutes is 1,200,000 ms. For example, a fix taken 25 minutes ago gives an offset
            // of 1,500,000, so null is returned.
            if (lTimeOffset > 20 * 60 * 1000) // If more than 20 minutes old, ignore it.
                return null;

            String sCurrentDateTime = DateUtils.getFullDateTimeString(new Date(gpsFixData.getTimestamp()));
            // The time offset is worked out again with a second clock read, so it can be a few
            // milliseconds larger than the value checked above. The output looks like
            // gpsTimestamp="..." gpsTimeOffset="4200" latitude="..." longitude="...".
            sAdditionalData = "gpsTimestamp=\"" + sCurrentDateTime +
                "\" gpsTimeOffset=\"" + Long.toString(System.currentTimeMillis() - gpsFixData.getTimestamp()) +
                "\" latitude=\"" + gpsFixData.getLatitude() +
                "\" longitude=\"" + gpsFixData.getLongitude() + "\"";

            return sAdditionalData;
        }
        else
            return null; // No additional GPS data to add.
    }

    public AirMobilityClientFactory getClientFactory() { return new AndroidAirMobilityClientFactory(); }

	public String getClientIdentifier() {
		return m_sClientIdentifier;
	}

    public String getClientPassword() { return m_Password; }

    /**
     * Hashes the UTF-8 bytes of the password with SHA-256 (32 bytes) and returns them as Base64
     * text: 44 characters of encoding, plus the line terminator that the DEFAULT flag adds. A null
     * argument throws NullPointerException from getBytes.
     */
    public String convertToHashString(String sPassword) {
        String sBase64;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] arPassword = md.digest(sPassword.getBytes(StandardCharsets.UTF_8));
            sBase64 = Base64.encodeToString(arPassword, Base64.DEFAULT);
        }
        catch (NoSuchAlgorithmException ex) {
            // Should never happen.
            sBase64 = "";
        }

        return sBase64;
    }

	// This method strips the prefix off of the identifier and
	// returns the user id as we know it.
	public String getUserIdRoot() {
        // The identifier must be non-null, or getPrefix throws; getSubmissionParameters checks for
        // this first. getPrefix returns the whole partner prefix, dots included, so ".999.abc"
        // gives "abc", and "9991234567890" loses its 3-digit prefix to give "1234567890".
        String sPrefix = getPrefix(m_sClientIdentifier);
        String sUserIdRoot = m_sClientIdentifier.substring(sPrefix.length());
		return sUserIdRoot;
	}

    public String getClientVersion() { return m_sClientVersion; }

    public ConfigValues getConfigValues() {
        return m_configValues;
    }
    
    public String getConfigValue(String name) {
    	return m_configValues.getValue(name);
    }

    /**
     * The text is uppercased, so the test ignores case. "true", "On", "1" and the localized
     * R.string.yes word all give true. Any other value, including "2" or "false", gives false, and
     * so does an empty or missing value.
     */
    public boolean getBoolConfigValue(String name) {
        String sBoolValue = m_configValues.getValue(name);
        if (StringUtils.isEmpty(sBoolValue))
            return false;

        String sUpper = sBoolValue.toUpperCase();
        if (sUpper.equals("TRUE") || sUpper.equals(CustomApplication.getAppContext().getString(R.string.yes).toUpperCase()) ||
            sUpper.equals("ON") || sUpper.equals("1"))
            return true;

        return false;
    }

    /**
     * The default is returned both when the value is missing and when tryParseLong cannot parse
     * it. For example, "abc" with a default of 30 returns 30.
     */
    public long getLongConfigValue(String name, long defaultValue) {
        String sValue = m_configValues.getValue(name);
        if (StringUtils.isEmpty(sValue))
            return defaultValue;

        return LongUtils.tryParseLong(sValue, defaultValue);
    }

    public void updateConfigValues(Vector vConfigs) throws Exception {
        // Do nothing here.
    }

    /**
     * androidConfigValues.update applies the incoming configs and returns only the ones that
     * changed. Each changed entry is a String[] laid out as {key, oldValue, newValue}.
     */
    public static void updateConfigValues(Vector vConfigs, AndroidConfigValues androidConfigValues, Context context) throws Exception {
        // Apply the configuration value(s) and get back the ones that changed.
        Vector vecChangedConfigValues = androidConfigValues.update(vConfigs, context);
        for (int i = 0; i < vecChangedConfigValues.size(); i++) {
            String[] sConfig = (String[])vecChangedConfigValues.get(i);

            // Broadcast to each registered receiver.
            Uri.Builder uri = Uri.parse("config://update").buildUpon();
            uri.appendQueryParameter("configKey", sConfig[0]);
            uri.appendQueryParameter("configOldValue", sConfig[1]);
            uri.appendQueryParameter("configNewValue", sConfig[2]);
            context.sendBroadcast(new Intent("com.lorvafen.airmobility.CONFIG_VALUES_UPDATED")
                    .setData(uri.build()));
        }
    }

    /**
     * Each element must be the same {key, oldValue, newValue} String[] triple that the static
     * updateConfigValues uses.
     */
    public void handleChangedConfigList(Vector vChangedValues) {
        for (int iIndex = 0; iIndex < vChangedValues.size(); iIndex++) {
            this.handleChangedConfigValue((String[])vChangedValues.get(iIndex));
        }
    }

    /**
     * Only index 0 (the key) and index 2 (the new value) are used; the old value at index 1 is
     * ignored.
     */
    public void handleChangedConfigValue(String[] sValues) {
        m_configValues.setValue(sValues[0], sValues[2]);
    }

    /**
     * Builds a pipe-separated list of "id-lastUpdate" pairs, such as "12-X|15-Y", with no trailing
     * pipe. It returns an empty string when the collection is null or empty.
     */
    public String getCurrentFormList() {
        StringBuffer sbFormList = new StringBuffer();
        if (m_formCollection != null) {
            for (int iIndex = 0; iIndex < m_formCollection.size(); iIndex++) {
                AirMobilityFormIndex airMobilityFormIndex = m_formCollection.getFormIndex(iIndex);
                sbFormList.append(Long.toString(airMobilityFormIndex.getId()));
                sbFormList.append("-");
                sbFormList.append(airMobilityFormIndex.getLastUpdate());

                if (iIndex < m_formCollection.size() - 1)
                    sbFormList.append("|");
            }
        }

        return sbFormList.toString();
    }

    public String getDeviceManufacturer() {
        return m_configValues.getValue("deviceManufacturer");
    }

    public String addURLSuffix(String sCallURL) { return null; }

    public void recordActionTime(String sActionName) {

    }

    /**
     * Returns null when the collection is null, when the form is not found, or when the lookup
     * throws, because the exception is swallowed. Callers cannot tell these three cases apart.
     */
    public AirMobilityForm getFormById(long formId) {
        AirMobilityForm airMobilityForm = null;
        try {
            if (m_formCollection != null)
                airMobilityForm = m_formCollection.getFormById(this, formId, null);
        }
        catch (Exception e) {
            // Do nothing for now.
        }

        return airMobilityForm;
    }

    /**
     * Shown over the form being launched; OK leaves the form.
     */
    public void displayFormUnavailableMessage(String sFormName) {
        // Expects a form to be active and to be an AndroidAirMobilityForm, or the cast fails. The
        // form name itself is shown as the dialog message.
        final AndroidAirMobilityForm form = (AndroidAirMobilityForm)FormsManager.getActiveForm();
        new AlertDialog.Builder(form.getActivity()).setIcon(android.R.drawable.ic_dialog_info).setMessage(sFormName)
            .setPositiveButton(R.string.okay, (dialog, which) -> form.exit()).show();
	}

    public void saveToOutBox(AirMobilityForm form) throws Exception {

    }

    /**
     * Asks for confirmation before saving. Only the Yes button starts the save; No just closes the
     * dialog and submits nothing.
     */
    public void verifyDataSubmission(AirMobilityForm form) {
        new AlertDialog.Builder(((AndroidAirMobilityForm)form).getContext())
            .setTitle(R.string.submit_data)
            .setMessage(R.string.submit_question)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The handler is built around the form and handed to the runnable, and
                    // handler.begin then runs that runnable. Handler and runnable always come as a
                    // pair.
                    SaveRecordHandler handler = new SaveRecordHandler(((AndroidAirMobilityForm)form));
                    SaveRecordRunnable saveRecordRunnable = new SaveRecordRunnable((AndroidAirMobilityForm)form, handler);
                    handler.begin(saveRecordRunnable);
                }
            })
        .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Hands the exit confirmation to the form's activity; the form must be an
     * AndroidAirMobilityForm.
     */
    public void verifyExit(AirMobilityForm form) {
        ((AndroidAirMobilityForm)form).getActivity().verifyExit();
    }

    @Override
    public void exitForm() {

    }

    @Override
    public void exitForm(String sTaskId) {

    }

    public void setUsername(String sUsername) {
		// Do nothing.
	}

    public void setAdditionalFormAttributes(AirMobilityForm form, Hashtable fieldValues) {
        // Do nothing here.
    }

    public void refresh(AirMobilityForm form, String sPushNotificationData) {

	}

    public void displayServerMessage(String sMessage) {
		// Do nothing.
	}

    /**
     * True only for 13-character identifiers starting with 999, 888 or 777. Digits are not
     * checked, and prefixes 000 and 111 are not treated as test ids here.
     */
    public boolean isTestId() {
        String sDeviceId = getClientIdentifier();
        if (StringUtils.isEmpty(sDeviceId))
            return false;

        if (sDeviceId.length() != 13)
            return false;

        String sLeadingDigits = sDeviceId.substring(0, 3);
        if (!sLeadingDigits.equals("999") && !sLeadingDigits.equals("888") &&
            !sLeadingDigits.equals("777"))
            return false;

        return true;
    }

    /**
     * Matches only the fixed 10-character QA testing account identifier.
     */
    public boolean isQATestId() {
        String sDeviceId = getClientIdentifier();
        if (StringUtils.isEmpty(sDeviceId))
            return false;

        if (sDeviceId.length() != 10)
            return false;

        if (!sDeviceId.equals("0111111110"))
            return false;

        return true;
    }

    /**
     * Reads the prefix from getPrefixValue, which gives "" for a 10-digit or other unprefixed id,
     * so those ids fall through to the localized R.string.server label.
     */
    public String getServerDescription() {
        String sPrefix = StringUtils.isEmpty(getClientIdentifier()) ? "" : getPrefixValue(getClientIdentifier());
        if (sPrefix.equals("777") || sPrefix.equals("000"))
            return "Test Server";
        if (sPrefix.equals("888") || sPrefix.equals("111")) {
            return "Demo Server";
        }
        else {
            return CustomApplication.getAppContext().getString(R.string.server);
        }
    }

    /**
     * Returns the three prefix characters without any dots. "9991234567890" gives "999",
     * ".888.abc" gives "888", and "1234567890" or "abc" give "". The argument must be non-null:
     * parseLong(null) is caught as NumberFormatException, but the substring call below then
     * throws.
     */
    public String getPrefixValue(String sServerLoginId) {
        // A numeric 13-digit sServerLoginId starts with a 3-digit prefix;
        // otherwise the identifier may start with a partner prefix such as ".999.".
		boolean bIsNumeric = false;

        // Determine if this appears to be a numeric identifier.
        try {
            Long.parseLong(sServerLoginId);
            bIsNumeric = true;
        }
        catch (NumberFormatException excp) {
        }

        // A 13-digit number always fits in a long, so parseLong succeeds for every all-digit
        // 13-character id.
        if (bIsNumeric && sServerLoginId.length() == 13)
            return sServerLoginId.substring(0, 3);
        else
        {
            // Is it a partner prefix?
            String sPrefix = sServerLoginId.substring(0, Math.min(5, sServerLoginId.length()));
            // The partner form must start with ".", have "." at index 4 and be at least 5
            // characters long, such as ".777.". A shorter input such as ".77" gives an sPrefix
            // shorter than 5 and falls through to "".
            if (sPrefix.length() == 5 &&
                sPrefix.charAt(0) == '.' && sPrefix.charAt(4) == '.')
                return sPrefix.substring(1, 4);
        }

        return "";
    }


    /**
     * Same parsing as getPrefixValue, but the partner case returns all five characters, dots
     * included, so that getUserIdRoot can cut off the whole prefix. For example, ".999.abc" gives
     * ".999." and "9991234567890" gives "999".
     */
    public String getPrefix(String sServerLoginId) {

        // A numeric 13-digit sServerLoginId starts with a 3-digit prefix;
        // otherwise the identifier may start with a partner prefix such as ".999.".
        boolean bIsNumeric = false;

        // Determine if this appears to be a numeric identifier.
        try {
            Long.parseLong(sServerLoginId);
            bIsNumeric = true;
        }
        catch (NumberFormatException excp) {
        }

        if (bIsNumeric && sServerLoginId.length() == 13)
            return sServerLoginId.substring(0, 3);
        else
        {
            // Is it a partner prefix?
            String sPrefix = sServerLoginId.substring(0, Math.min(5, sServerLoginId.length()));
            if (sPrefix.length() == 5 &&
                    sPrefix.charAt(0) == '.' && sPrefix.charAt(4) == '.')
                return sPrefix.substring(0, 5);
        }

        return "";
    }


	/**
	 * Must agree with the mapping step in getServerUrl: it is true exactly when getServerUrl would
	 * return a mapped URL for the current identifier.
	 */
	public boolean isServerUrlStatic(boolean useStandardServer)
	{
		// The url is static when the sClientIdentifier is mapped to a particular server.
		if (useStandardServer)
			return false;

		String sClientIdentifier = getClientIdentifier();
		if (StringUtils.isEmpty(sClientIdentifier))
			return false;

		// "idUrlMappings" maps a full client identifier to a server URL; the keys are not
		// prefixes.
		Map htMappings = m_configValues.getMapValue("idUrlMappings");
		if (htMappings == null || htMappings.isEmpty())
			return false;

		String sMappedUrl = (String)htMappings.get(sClientIdentifier);
		if (StringUtils.isEmpty(sMappedUrl))
            return false;
		else
			return true;
	}

	public boolean isSecureMode() {
        return false;
	}

	/**
	 * The order of checks matters. First, a null or empty identifier gives serverUrl. Next comes a
	 * per-identifier mapped URL, unless useStandardServer is true. Then the prefix chooses a URL
	 * key, then the QA testing account identifiers, and serverUrl last. For example, ".777.abc"
	 * with no mapping gives demoServerUrl, and "0000000000123" gives testServerUrl.
	 */
	public String getServerUrl(boolean useStandardServer)
	{
		// First check the idUrlMappings, in case there is a specific assignment for this identifier.
		String sMappedUrl = "";
        String sCurrentClientIdentifier = getClientIdentifier();
        if (StringUtils.isEmpty(sCurrentClientIdentifier))
            return m_configValues.getValue("serverUrl");

		Map htMappings = m_configValues.getMapValue("idUrlMappings");
		if (htMappings != null && !htMappings.isEmpty())
        {
			// A missing mapping leaves an empty string, so the isEmpty test below treats "no
			// entry" and "blank entry" the same way.
			sMappedUrl = (String)htMappings.get(sCurrentClientIdentifier);
			if (StringUtils.isEmpty(sMappedUrl))
				sMappedUrl = "";
        }

        // If a mapped URL exists and the standard server isn't required, use it.
        // Otherwise, determine the server based on the ID provided.
        String sIdentifierPrefix = this.getPrefixValue(sCurrentClientIdentifier);

        // A mapped URL overrides even the prefix rules, so a mapped identifier with prefix 000
        // still goes to its mapped server.
        if (!StringUtils.isEmpty(sMappedUrl) && !useStandardServer)
        {
            return sMappedUrl;
        }

        // Prefixes 999 and 888 both return serverUrl; only 000, 777 and 111 send requests
        // elsewhere.
        if (sIdentifierPrefix.equals("000"))
        {
            // QA Server.
            return m_configValues.getValue("testServerUrl");
        }
        else if (sIdentifierPrefix.equals("999"))
        {
            // Live server.
            return m_configValues.getValue("serverUrl");
        }
        else
        {
            if (sIdentifierPrefix.equals("888"))
            {
                return m_configValues.getValue("serverUrl");
            }
            else if (sIdentifierPrefix.equals("777") || sIdentifierPrefix.equals("111"))
            {
                // Demo Server
                return m_configValues.getValue("demoServerUrl");
            }
		}

        // Server mapping for the QA testing account.
        if (sCurrentClientIdentifier.equals("0111111110"))
            return m_configValues.getValue("server0000000002");
        // Reached only when the prefix is "", because any recognised prefix has already returned
        // above.
        if (sCurrentClientIdentifier.equals("qa.user@account.example"))
            return m_configValues.getValue("server0000000002");

        return m_configValues.getValue("serverUrl");
	}

    /**
     * An empty argument falls back to the current identifier. If both are empty, the live
     * registration URL is returned. The prefix rules match getServerUrl, but there are no
     * per-identifier mappings here.
     */
    public String getUserRegisterUrl(String sServerLoginId) {
        if (StringUtils.isEmpty(sServerLoginId))
            sServerLoginId = getClientIdentifier();

        // Check the identifier again after the fallback, because the current identifier may itself
        // be null.
        if (StringUtils.isEmpty(sServerLoginId))
        {
            return m_configValues.getValue("userRegisterUrl");
        }

        // See which server we are supposed to be hitting.
        String sIdentifierPrefix = this.getPrefixValue(sServerLoginId);

        if (sIdentifierPrefix.equals("000"))
        {
            // QA Server.
            return m_configValues.getValue("testUserRegisterUrl");
        }
        else if (sIdentifierPrefix.equals("999"))
        {
            // Live server.
            return m_configValues.getValue("userRegisterUrl");
        }
        else
        {
            if (sIdentifierPrefix.equals("888"))
            {
                return m_configValues.getValue("userRegisterUrl");
            }
            else if (sIdentifierPrefix.equals("777") || sIdentifierPrefix.equals("111"))
            {
                // Demo Server
                return m_configValues.getValue("demoUserRegisterUrl");
            }
        }

        // No registration URL for the QA testing account.
        if (sServerLoginId.equals("0111111110") ||
            sServerLoginId.equals("qa.user@account.example"))
           return "";

        return m_configValues.getValue("userRegisterUrl");
    }

    /**
     * Same selection as getUserRegisterUrl, using the recovery URL keys instead. The QA testing
     * accounts get "", meaning no recovery URL.
     */
    public String getUserRecoverUrl(String sServerLoginId) {
        if (StringUtils.isEmpty(sServerLoginId))
            sServerLoginId = getClientIdentifier();

        if (StringUtils.isEmpty(sServerLoginId))
        {
            return m_configValues.getValue("userRecoverUrl");
        }

        // See which server we are supposed to be hitting.
        String sIdentifierPrefix = this.getPrefixValue(sServerLoginId);

        if (sIdentifierPrefix.equals("000"))
        {
            // QA Server.
            return m_configValues.getValue("testUserRecoverrUrl");
        }
        else if (sIdentifierPrefix.equals("999"))
        {
            // Live server.
            return m_configValues.getValue("userRecoverUrl");
        }
        else
        {
            if (sIdentifierPrefix.equals("888"))
            {
                return m_configValues.getValue("userRecoverUrl");
            }
            else if (sIdentifierPrefix.equals("777") || sIdentifierPrefix.equals("111"))
            {
                // Demo Server
                return m_configValues.getValue("demoUserRecoverUrl");
            }
        }

		// No recovery URL for the QA testing account.
        if (sServerLoginId.equals("0111111110") ||
            sServerLoginId.equals("qa.user@account.example"))
            return "";

        return m_configValues.getValue("userRecoverUrl");
    }

    /**
     * Follows getServerUrl's prefix rules without the per-identifier mapping step. Here only
     * prefix 777 selects the demo event URL.
     */
    public String getServerEventUrl() {
		String sCurrentClientIdentifier = getClientIdentifier();
        if (StringUtils.isEmpty(sCurrentClientIdentifier))
        {
            return m_configValues.getValue("serverEventUrl");
        }

		// See which server we are supposed to be hitting.
		String sIdentifierPrefix = this.getPrefixValue(sCurrentClientIdentifier);

		if (sIdentifierPrefix.equals("000"))
		{
			// QA Server.
            return m_configValues.getValue("testServerEventUrl");
		}
		else if (sIdentifierPrefix.equals("999"))
		{
			// Live server.
            return m_configValues.getValue("serverEventUrl");
		}
		else
		{
			if (sIdentifierPrefix.equals("888"))
			{
                return m_configValues.getValue("serverEventUrl");
			}
			else if (sIdentifierPrefix.equals("777"))
			{
				// Demo Server
                return m_configValues.getValue("demoServerEventUrl");
			}
		}

		// Server mapping for the QA testing account.
		if (sCurrentClientIdentifier.equals("0111111110"))
			return m_configValues.getValue("server0000000002");
		if (sCurrentClientIdentifier.equals("qa.user@account.example"))
			return m_configValues.getValue("server0000000002");

        return m_configValues.getValue("serverEventUrl");
    }

    public AndroidServerUtils getServerUtils() { return m_serverUtils; }

    public void displayError(Context context, String sTitle, String sMessage) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setPositiveButton(R.string.okay, null)
                .show();
    }

    /**
     * The order of entries is the order in which they are sent. Entries with empty values are left
     * out. Each element is a {name, value} String[] pair.
     */
    public Vector getSubmissionParameters() {
		Vector vParams = new Vector();

        // deviceIdType is always sent, even before any identifier is set.
        vParams.addElement(new String[]{"deviceIdType", AirMobilityUtils.TEN_DIGIT_PHONE_ID_TYPE});
        // getUserIdRoot is called only when an identifier exists, so the prefix stripping never
        // sees null.
        String sAlternateId = StringUtils.isEmpty(getClientIdentifier()) ? null : getUserIdRoot();
        if (!StringUtils.isEmpty(sAlternateId))
            vParams.addElement(new String[]{"deviceId", sAlternateId.trim()});
        String sGuid = getGuid();
        if (!StringUtils.isEmpty(sGuid))
            vParams.addElement(new String[]{"deviceGUID", sGuid.trim()});
        vParams.addElement(new String[]{"language", Locale.getDefault().getLanguage()});
        vParams.addElement(new String[]{"culture", Locale.getDefault().toString()});
		vParams.addElement(new String[]{"clientVersion", getClientVersion().trim()});
        vParams.addElement(new String[]{"clientVariant", m_configValues.getValue("buildVariant")});
        vParams.addElement(new String[]{"deviceManufacturer", getDeviceManufacturer().trim()});
		vParams.addElement(new String[]{"deviceModel", Build.MODEL});
		vParams.addElement(new String[]{"deviceOSVersion", Build.VERSION.RELEASE});
        vParams.addElement(new String[]{"clientTimeZone", TimeZone.getDefault().getID()});

        vParams.addElement(new String[]{"supportsHiddenForms", "true"});
        String sJarURL = m_configValues.getValue("MIDlet-Jar-URL");
        if (!StringUtils.isEmpty(sJarURL))
            vParams.addElement(new String[]{"build", sJarURL.trim()});

        // The stored password is sent as it is, after trimming.
        if (!StringUtils.isEmpty(getClientPassword()))
            vParams.addElement(new String[]{"password", getClientPassword().trim()});

        vParams.addElement(new String[]{"isTablet", m_isTablet ? "true" : "false"});

        // Add refresh data arguments.
        RefreshDataStore refreshDataStore = new RefreshDataStore(CustomApplication.getAppContext());
        // Each refresh entry becomes one parameter, named by its key, whose value is a
        // semicolon-separated list. Global keys of saved records linked to the entry are appended
        // to it.
        for (RefreshDataIndex refreshDataIndex : refreshDataStore.getAll()) {
            // Make sure we have both a leading and a trailing semicolon.
            String sValueList = ";" + refreshDataIndex.value + ";";

            // Append the global keys of saved records related to this entry, if not already listed.
            List<String> keyList = SavedRecordStore.GetGlobalKeysForSavedForms(refreshDataIndex.relatedGlobalKey);
            // The list is wrapped in leading and trailing semicolons so that indexOf matches only
            // whole keys. For example, value "a;b" with keys [b, c] becomes ";a;b;", b is found, c
            // is appended to give ";a;b;c;", and trimming gives "a;b;c".
            if (keyList.size() > 0) {
                for (String key : keyList) {
                    if (sValueList.indexOf(";" + key + ";") < 0)
                        sValueList += key + ";";
                }
            }

            // Trim any leading or trailing semicolons.
            sValueList = StringUtils.trim(sValueList, ';');

            vParams.addElement(new String[]{refreshDataIndex.key, sValueList.replaceAll("\\;$", "")});
        }

        // Exactly one of testData and ezTokenCount is sent, because the two checks use opposite
        // results of isTestId.
        if (isTestId()) {
            // Mark the submission as test data.
            vParams.addElement(new String[]{"testData", "true"});
        }

        if (!isTestId()) {
            long lLocalizedTokenCount = TokenAirMobilityField.GetTokenCount();
            vParams.addElement(new String[]{"ezTokenCount", Long.toString(lLocalizedTokenCount)});
        }

        vParams.addElement(new String[]{"featureVersion", "2"});
        String sPushToken = m_configValues.getValue("pushNotificationToken");
        if (!StringUtils.isEmpty(sPushToken))
            vParams.addElement(new String[]{"androidPushToken", sPushToken});

        // Check to see whether the device is configured to receive push notifications.
        boolean isEnabled = NotificationManagerCompat.from(CustomApplication.getAppContext()).areNotificationsEnabled();

        // Reports whether the user currently allows notifications for the app, separately from
        // whether a push token exists.
        vParams.addElement(new String[]{"pushEnabled", (isEnabled ? "true" : "false")});

		return vParams;
	}
	
    // Parses the display XML and adds its error message or items to the layout.
    public static void addXmlDisplay(LinearLayout layout, Context context, String sDisplayXml, Float fontSize) {
        // Only the first /Display/ErrorMessage node is shown, and when one exists every Item is
        // skipped. Any failure, including bad XML or a non-numeric spacer size, appends the error
        // text after any views already added.
        Document doc = new Document();
        try {
            doc.initialize(sDisplayXml);

            // First read in the Errors nodes. Display any entries here first.
            NodeList nl = doc.getNodeList("/Display/ErrorMessage");
            if (nl.size() > 0) {
                // Print out the error message.
                Node n = nl.getNode(0);
                String sErrorMessage = n.getCData();
                addTextToTable(layout, context, sErrorMessage, null, null, null, fontSize);
            }
            else {
                // If there are no errors, read in the display items.
                nl = doc.getNodeList("/Display/Item");
                for (int iDisplayIndex = 0; iDisplayIndex < nl.size(); iDisplayIndex++) {
                    Node nodeText = nl.getNode(iDisplayIndex);

                    // Determine whether this is text, a separator or a spacer.
                    String sNodeType = nodeText.getAttribute("type");
                    // Items without a type are skipped. Types other than text, separator and
                    // verticalSpacer are also ignored, with no error.
                    if (StringUtils.isEmpty(sNodeType))
                        continue;

                    if (sNodeType.equals("text")) {
                        String sTextToDisplay = nodeText.getCData();
                        String sIndent = nodeText.getAttribute("indent");
                        String sAlignment = nodeText.getAttribute("alignment");
                        String sStyle = nodeText.getAttribute("style");

                        if (sTextToDisplay != null)
                            addTextToTable(layout, context, sTextToDisplay.trim(), sIndent, sAlignment, sStyle, fontSize);
                    }
                    else if (sNodeType.equals("separator"))
                        addSeparatorToTable(layout, context);
                    else if (sNodeType.equals("verticalSpacer")) {
                        // The size is passed on as a pixel height, with no dp conversion. An empty
                        // size adds no spacer, and a non-numeric size jumps to the catch block.
                        String sSpacerSize = nodeText.getAttribute("size");
                        if (!StringUtils.isEmpty(sSpacerSize))
                            addSpacerToTable(layout, context, Integer.parseInt(sSpacerSize));
                    }
                }
            }
        }
        catch (Throwable excp) {
            addTextToTable(layout, context, StringUtils.getErrorDisplay(excp), null, null, null, fontSize);
        }
    }

    /**
     * Each call appends exactly one inflated TextView to the end of the layout.
     */
    public static void addTextToTable(LinearLayout layout, Context context, String sTextToDisplay, String sIndent, String sAlignment, String sStyle, Float fontSize) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent passed to inflate, the root's layout attributes are not applied; addView
        // then gives the view the LinearLayout's default parameters.
        TextView textView = (TextView)layoutInflater.inflate(R.layout.text, null);
        configureTextView(textView, sTextToDisplay, sIndent, sAlignment, sStyle, fontSize);
        layout.addView(textView);
    }

    public static void addSeparatorToTable(LinearLayout layout, Context context) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View separator = layoutInflater.inflate(R.layout.separator,null);
        layout.addView(separator);
    }

    /**
     * Adds an empty vertical LinearLayout that fills the width and is iSize pixels tall. The
     * minimum height is set as well, so the view keeps that height.
     */
    private static void addSpacerToTable(LinearLayout layout, Context context, int iSize) {
        LinearLayout spacerLayout = new LinearLayout(context);
        spacerLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iSize);
        spacerLayout.setLayoutParams(layoutParams);
        spacerLayout.setMinimumHeight(iSize);
        layout.addView(spacerLayout);
    }

    /**
     * The style applies to the whole text. An unknown style still sets the text as spannable, just
     * with no span. An unknown or empty alignment leaves the gravity as it is.
     */
    public static void configureTextView(TextView textView, String sText, String sIndent, String sAlignment, String sStyle, Float fontSize) {
        // The indent is read as dips, with 0 when it is missing or unparsable, and then converted
        // to pixels. For example, "10" becomes dpToPx(10) pixels of left padding.
        int iIndentAsDips = (int)LongUtils.tryParseLong(sIndent, 0);
        float fIndentAsPixels = Utils.dpToPx(iIndentAsDips);

        if (fontSize == null)
            fontSize = (float) Utils.dpToPx(13.0F);

        if (StringUtils.isEmpty(sStyle)) {
            textView.setText(sText);
        }
        else {
            // Setting the text with BufferType.SPANNABLE makes getText return a Spannable, which
            // the cast on the next line relies on.
            textView.setText(sText, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable)textView.getText();
            if (sStyle.equals("bold")) {
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (sStyle.equals("italic")) {
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (sStyle.equals("bolditalic")) {
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if (sStyle.equals("underlined")) {
                spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Padding is set every time, so a missing indent resets the left padding to 0 on a reused
        // view.
        textView.setPadding((int)fIndentAsPixels, 0, 0, 0);
        if (!StringUtils.isEmpty(sAlignment)) {
            if (sAlignment.equals("left"))
                textView.setGravity(Gravity.LEFT);
            else if (sAlignment.equals("right"))
                textView.setGravity(Gravity.RIGHT);
            else if (sAlignment.equals("center"))
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    public static boolean isTablet(Context context) {
        return false;
    }

    /**
     * In write mode the directory is returned only when storage is fully mounted, and it is
     * created if needed. Read mode also accepts read-only storage and returns the directory only
     * if it already exists or could be created. Either mode returns null on failure, logging any
     * exception.
     */
    public static File getAmFileDirectory(boolean bMustWriteToIt) {
        File fileAm = null;
        try {
            // Determine if external storage is available and writeable.
            String sStorageState = Environment.getExternalStorageState();
            if (bMustWriteToIt) {
                if (sStorageState.equals(Environment.MEDIA_MOUNTED)) {
                    String sSdCardPath = Environment.getExternalStorageDirectory().getPath();
                    if (!sSdCardPath.endsWith("/"))
                        sSdCardPath += "/";

                    sSdCardPath += "airmobility";
                    fileAm = new File(sSdCardPath);
                    fileAm.mkdirs(); // In case it doesn't exist yet.
                }
            } else {
                // Any other storage state, such as removed or unmounted, returns null at once.
                if (!sStorageState.equals(Environment.MEDIA_MOUNTED) && !sStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
                    return null;

                String sSdCardPath = Environment.getExternalStorageDirectory().getPath();
                if (!sSdCardPath.endsWith("/"))
                    sSdCardPath += "/";

                // Determine if our root directory exists.
                sSdCardPath += "airmobility";
                File fileAirMobilityDir = new File(sSdCardPath);

                // Creating the directory is attempted only on writable media. On read-only media a
                // missing directory means null is returned.
                if (sStorageState.equals(Environment.MEDIA_MOUNTED)) {
                    if (!fileAirMobilityDir.exists())
                        fileAirMobilityDir.mkdirs();
                }

                // Only return the directory if it exists.
                if (fileAirMobilityDir.exists())
                    fileAm = fileAirMobilityDir;
            }
        }
        catch (Throwable excp) {
            // Shouldn't ever happen.
            Log.e("getAmFileDirectory", "Error", excp);
        }

        return fileAm;
    }

    /**
     * Retries every 100 ms until a directory is found or lTimeout ms have passed. For example,
     * lTimeout 1000 allows about ten retries. Even a timeout of 0 usually allows one retry,
     * because the first elapsed-time check is close to 0. Interrupts are ignored.
     */
    public static File getAmFileDirectory(boolean bMustWriteToIt, long lTimeout) {
        File fileAm = getAmFileDirectory(bMustWriteToIt);
        if (fileAm == null) {
            // Try again up until timeout.
            long lStart = System.currentTimeMillis();
            while (fileAm == null && System.currentTimeMillis() - lStart <= lTimeout) {
                try { Thread.sleep(100); } catch (InterruptedException excp) {}
                fileAm = getAmFileDirectory(bMustWriteToIt);
            }
        }

        // This will return null if the file isn't available.
        return fileAm;
    }

    /**
     * Resets everything tied to the previous identity. It stores a fresh GUID, restarts the
     * emergency alert service, drops the cached form collection, clears the form, resource, news,
     * outbox, GPS, photo, field-value and saved-record stores, and blanks "actionIconTapped".
     */
    public static void updateStorageForIdChange() {
        // Do things that are prudent when the ID changes, such as
        // clearing old forms and resources.
        UUID uuid = UUID.randomUUID();
        // The new GUID goes into GuidStore; this method does not call setGuid on the running
        // instance.
        String sGuid = uuid.toString();
        GuidStore guidStore = new GuidStore(CustomApplication.getAppContext());
        guidStore.setGuid(sGuid);

        // Restart the emergency alert service.
        EmergencyAlertService.startEmergencyService(CustomApplication.getAppContext());

        AndroidAirMobilityApplication amApplication = CustomApplication.getAmApplication();
        // The cached collection is dropped before FormStore is cleared, so nothing keeps pointing
        // at forms that are about to be deleted.
        amApplication.setFormCollection(null);

        new FormStore(CustomApplication.getAppContext()).clear();
        new ResourceCategoryStore(CustomApplication.getAppContext()).clear();
        new ResourceStore(CustomApplication.getAppContext()).clear();
        new NewsItemStore(CustomApplication.getAppContext()).clear();
        new OutboxStore(CustomApplication.getAppContext()).clear();
        new OutboxStatusStore(CustomApplication.getAppContext()).clear();
        new OutboxStatusStore(CustomApplication.getAppContext()).clear();
        // PhotoStore is emptied with a purge and a where clause rather than a clear call, removing
        // every row with a non-null photo_id.
        new PhotoStore(CustomApplication.getAppContext()).purge(new WhereClause("photo_id is not null"));
        new GpsStore(CustomApplication.getAppContext()).clear();
        new GpsStatusStore(CustomApplication.getAppContext()).clear();
        new LastFieldValueStore(CustomApplication.getAppContext()).clear();
        new WhittledValuesStore(CustomApplication.getAppContext()).clear();
         new SavedRecordStore(CustomApplication.getAppContext()).clear();
        CustomApplication.getAmApplication().getConfigValues().updateValue("actionIconTapped", "");
    }

    /**
     * Lighter than updateStorageForIdChange: only forms, resource categories and news items are
     * cleared, and the outbox, resources and saved records stay.
     */
    public static void updateStorageForRefresh() {
        // Clear forms, resource categories and news items ahead of a refresh.

        AndroidAirMobilityApplication amApplication = CustomApplication.getAmApplication();
        amApplication.setFormCollection(null);

        new FormStore(CustomApplication.getAppContext()).clear();
        new ResourceCategoryStore(CustomApplication.getAppContext()).clear();
        new NewsItemStore(CustomApplication.getAppContext()).clear();
        CompletedTaskStore completedTaskStore = new CompletedTaskStore(CustomApplication.getAppContext());
        // Don't show completed tasks that are over an hour old.
        Date refreshDate = new Date(new Date().getTime() - (60L * 60L * 1000L));
        // The cutoff is now minus 3,600,000 ms, one hour. A task completed 90 minutes ago is
        // removed; one completed 30 minutes ago stays.
        completedTaskStore.RemoveOldCompletedTasks(refreshDate);
    }

    /**
     * Set and get store the caller's list reference directly, so changes the caller makes later
     * are visible here.
     */
    public void setParsedNdefRecordList(List<ParsedNdefRecord> parsedNdefRecordList) { m_parsedNdefRecordList = parsedNdefRecordList; }

    public List<ParsedNdefRecord> getParsedNdefRecordList() { return m_parsedNdefRecordList; }

    public String getGuid() { return m_sGuid; }

    public void setGuid(String sGuid) { m_sGuid = sGuid; }

    public AirMobilityFormCollection getFormCollection() { return m_formCollection; }

    public void setFormCollection(AirMobilityFormCollection newCollection) { m_formCollection = newCollection; }

    public String getEmergencyAlertFormId() { return m_sEmergencyAlertFormId; }

    public void setEmergencyAlertFormId(String sEmergencyAlertFormId) { m_sEmergencyAlertFormId = sEmergencyAlertFormId; }

    /**
     * Computed on the first call and cached in m_isEmergencyAlertActive, so later changes to these
     * config values do not affect this instance. The method is synchronized so the first
     * computation runs once. It is true only when both values parse to numbers greater than 0; for
     * example, "30" and "50.5" give true, while "0" or an empty value give false.
     */
    public synchronized boolean isEmergencyAlertSupported() {
        if (m_isEmergencyAlertActive == null) {
            String sWaitSeconds = getConfigValues().getValue("emergencyAlertTriggerSeconds");
            // A non-numeric value makes valueOf throw NumberFormatException out of this method.
            // The cache is then left null, so the next call tries again.
            Integer waitSeconds = StringUtils.isEmpty(sWaitSeconds) ? null : Integer.valueOf(sWaitSeconds);
            String sDistanceMeters = getConfigValues().getValue("emergencyAlertSensitivityDistance");
            Float distanceMeters = StringUtils.isEmpty(sDistanceMeters) ? null : Float.valueOf(sDistanceMeters);

            // Both of these values need to have values, and be greater than 0.
            m_isEmergencyAlertActive = (waitSeconds != null && waitSeconds > 0) &&
                    (distanceMeters != null && distanceMeters > 0);
        }

        return m_isEmergencyAlertActive;
    }

    /**
     * A null value means "not computed yet"; once set, it stays fixed for the life of the
     * instance.
     */
    protected Boolean m_isEmergencyAlertActive;
}
