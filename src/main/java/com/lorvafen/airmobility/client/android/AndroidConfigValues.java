/*
 * Holds the app's configuration as string key/value pairs in memory, seeded from Android string
 * resources and then overridden by values cached in ConfigValuesStore. init must run first: it
 * builds the two-way map between resource ids and config keys, then initialize reads a resource
 * for each key in ConfigValueKeys.ALL_KEYS that has a mapping, and then stored values are applied
 * on top. update and updateValue write changes to the store as well as to the map, while setValue
 * and updateValueWithType change only memory. Each setValue also copies the value into ACRA custom
 * data, and the typed getters and color helpers parse the stored strings when called.
 */
package com.lorvafen.airmobility.client.android;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.lorvafen.airmobility.client.ConfigValueKeys;
import com.lorvafen.airmobility.client.ConfigValues;
import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.storage.ConfigValuesStore;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.acra.ACRA;

public class AndroidConfigValues implements ConfigValues {
	public AndroidConfigValues() {
	}
	
	/**
	 * Current value of each config key; the getters read only this map, so a key absent here gives
	 * null or the caller's default.
	 */
	private Map<String, String> m_configValueMap = new HashMap<String, String>();
	/**
	 * Resource id to config key, filled by AddMapValue together with the reverse map.
	 */
	private Map<Integer, String> m_resourceToAmKeyMap = new HashMap<Integer, String>();
	/**
	 * Config key to resource id, which initialize uses to find the default resource for a key; a
	 * key registered twice keeps the last id.
	 */
	private Map<String, Integer> m_amToResourceKeyMap = new HashMap<String, Integer>();
	
	/**
	 * Registers one pairing in both maps; the config key is the second argument, so a resource
	 * name need not match it, as with maxPhotoSize stored under photoSize.
	 */
	public void AddMapValue(int resourceId, String amValue) {
		m_resourceToAmKeyMap.put(resourceId, amValue);
		m_amToResourceKeyMap.put(amValue, resourceId);
	}
	
	public void init(Context context) {
		// A key needs a line here to get a resource default; a key in ConfigValueKeys.ALL_KEYS
		// with no line here is left unset by initialize.
		AddMapValue(R.string.serverApiVersion, "serverApiVersion");
		AddMapValue(R.string.serverUrl, "serverUrl");
		AddMapValue(R.string.expertZoneUrl, "expertZoneUrl");
		AddMapValue(R.string.testServerUrl, "testServerUrl");
		AddMapValue(R.string.demoServerUrl, "demoServerUrl");
		AddMapValue(R.string.serverEventUrl, "serverEventUrl");
		AddMapValue(R.string.testServerEventUrl, "testServerEventUrl");
		AddMapValue(R.string.demoServerEventUrl, "demoServerEventUrl");
		AddMapValue(R.string.server0000000002, "server0000000002");
		AddMapValue(R.string.event0000000002, "event0000000002");
		AddMapValue(R.string.demoId, "demoId");
		AddMapValue(R.string.DocAndGPS, "DocAndGPS");
		AddMapValue(R.string.defaultToDemoId, "defaultToDemoId");
		AddMapValue(R.string.maxSubmissionBytes, "maxSubmissionBytes");
		AddMapValue(R.string.runOnStartup, "runOnStartup");
		AddMapValue(R.string.deviceManufacturer, "deviceManufacturer");
		AddMapValue(R.string.welcomeText, "welcomeText");
		AddMapValue(R.string.appTitle, "appTitle");
		AddMapValue(R.string.screenTitle, "screenTitle");
		AddMapValue(R.string.applicationUpdateUrl, "applicationUpdateUrl");
		AddMapValue(R.string.barCodeAppUpdateUrl, "barCodeAppUpdateUrl");
		AddMapValue(R.string.manualSubmissions, "manualSubmissions");
		AddMapValue(R.string.maxPhotoSize,"photoSize");
		AddMapValue(R.string.photoSmallDimension, "photoSmallWidth");
		AddMapValue(R.string.photoMediumDimension, "photoMediumWidth");
		AddMapValue(R.string.photoLargeDimension, "photoLargeWidth");
		AddMapValue(R.string.emergencyAlertTriggerSeconds, "emergencyAlertTriggerSeconds");
		AddMapValue(R.string.emergencyAlertFireSeconds, "emergencyAlertFireSeconds");
		AddMapValue(R.string.emergencyAlertRepeatSeconds, "emergencyAlertRepeatSeconds");
		AddMapValue(R.string.emergencyAlertSensitivityDistance, "emergencyAlertSensitivityDistance");
		AddMapValue(R.string.emergencyAlertStatus, "emergencyAlertStatus");
		AddMapValue(R.string.submitGpsWithFormData, "submitGpsWithFormData");
		AddMapValue(R.string.gpsAuthorizedByUser, "gpsAuthorizedByUser");
		AddMapValue(R.string.submitGpsBreadCrumbs, "submitGpsBreadCrumbs");
		AddMapValue(R.string.gpsHotFixInterval, "gpsHotFixInterval");
		AddMapValue(R.string.useTabbedHomeActivity, "useTabbedHomeActivity");
		AddMapValue(R.string.gpsBreadCrumbCaptureInterval, "gpsBreadCrumbCaptureInterval");
		AddMapValue(R.string.gpsBreadCrumbSubmissionInterval, "gpsBreadCrumbSubmissionInterval");
		AddMapValue(R.string.videoLibraryCommand, "videoLibraryCommand");
		AddMapValue(R.string.customQueryTitle, "customQueryTitle");
		AddMapValue(R.string.customQueryCommand, "customQueryCommand");
		AddMapValue(R.string.callReportNotation, "callReportNotation");
		AddMapValue(R.string.noLinksAndTraining, "noLinksAndTraining");
		AddMapValue(R.string.backgroundDownloads, "backgroundDownloads");
		AddMapValue(R.string.backgroundImagesChecksum, "backgroundImagesChecksum");
		AddMapValue(R.string.showWholeIntro,"showWholeIntro");
		AddMapValue(R.string.introGraphic,"introGraphic");
		AddMapValue(R.string.introGraphics,"introGraphics");
		AddMapValue(R.string.userAppTitle,"userAppTitle");
		AddMapValue(R.string.userAppColor,"userAppColor");
		AddMapValue(R.string.userAppBgColor,"userAppBgColor");
		AddMapValue(R.string.userAppTextColor,"userAppTextColor");
		AddMapValue(R.string.userHomeBarFormat,"userHomeBarFormat");
		AddMapValue(R.string.userHomeNewsFormat,"userHomeNewsFormat");
		AddMapValue(R.string.submissionConfirmationSupported, "submissionConfirmationSupported");
		AddMapValue(R.string.submissionConfirmationEnabled, "submissionConfirmationEnabled");
		AddMapValue(R.string.actionIconTapped, "actionIconTapped");
		AddMapValue(R.string.hideIdEntry, "hideIdEntry");
		AddMapValue(R.string.lastRefreshDate, "lastRefreshDate");
		AddMapValue(R.string.lastRefreshAttemptDate, "lastRefreshAttemptDate");
		AddMapValue(R.string.forceRefreshAfterSeconds, "forceRefreshAfterSeconds");
		AddMapValue(R.string.pushNotificationToken, "pushNotificationToken");
		AddMapValue(R.string.skipFormReview, "skipFormReview");
		AddMapValue(R.string.buildVariant, "buildVariant");
		AddMapValue(R.string.defaultGlobalValues, "defaultGlobalValues");
		AddMapValue(R.string.trackUsage, "trackUsage");
		AddMapValue(R.string.interfaceStyle, "interfaceStyle");
		AddMapValue(R.string.passwordLogin, "passwordLogin");
		AddMapValue(R.string.savedPassword, "savedPassword");
		AddMapValue(R.string.askForRealId, "askForRealId");
		AddMapValue(R.string.userEnteredId, "userEnteredId");
		AddMapValue(R.string.userRegisterUrl, "userRegisterUrl");
		AddMapValue(R.string.testUserRegisterUrl, "testUserRegisterUrl");
		AddMapValue(R.string.demoUserRegisterUrl, "demoUserRegisterUrl");
		AddMapValue(R.string.userRecoverUrl, "userRecoverUrl");
		AddMapValue(R.string.testUserRecoverUrl, "testUserRecoverrUrl");
		AddMapValue(R.string.demoUserRecoverUrl, "demoUserRecoverUrl");
		AddMapValue(R.string.demoIdUrl, "demoIdUrl");
		AddMapValue(R.string.demoIdUrlIsStatic, "demoIdUrlIsStatic");
		AddMapValue(R.string.allowDemoIdTracking, "allowDemoIdTracking");
		AddMapValue(R.string.useAccessCodeText, "useAccessCodeText");
		AddMapValue(R.string.idUrlMappings, "idUrlMappings");
		AddMapValue(R.string.shortIdsToLongIds, "shortIdsToLongIds");
		AddMapValue(R.string.serverCommand, "serverCommand");
		AddMapValue(R.string.expectFormVisibilityAttribute, "expectFormVisibilityAttribute");
		AddMapValue(R.string.serverFormListParam, "serverFormListParam");
		AddMapValue(R.string.serverUsesFormsSummary, "serverUsesFormsSummary");

		
		//init config values from string resources
		initialize(context);
		
		//then apply values cached in the store
		ConfigValuesStore store = new ConfigValuesStore(context);
		List<String> keys = store.getKeys();
		if (keys != null && !keys.isEmpty()) {
			for (int idx = 0; idx < keys.size(); idx++) {
				String key = keys.get(idx);
				String value = store.getValue(key);
				// Entries with an empty key or value are skipped, so an empty cached value cannot
				// blank out a resource default; they go through setValue, so they are not written
				// back to the store.
				if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) continue;
				setValue(key, value);
			}
		}
	}
	
	@Override
	public void updateValue(String key, String newValue) {
		// Wraps the single pair in the vector form that update expects, so the change is compared,
		// stored in memory and persisted through the application context; the returned change list
		// is discarded.
		Vector<String[]> vecUpdates = new Vector<String[]>();
		vecUpdates.addElement(new String[] { key, newValue });
		update(vecUpdates, CustomApplication.getAppContext());
	}
	
	@Override
	public void updateValue(String key, Boolean newValue) {
		// Booleans are stored as the strings "true" and "false", matching the string
		// getBooleanValue compares against.
		updateValue(key, newValue ? "true" : "false");
	}
	
	@Override
	public void updateValueWithType(String key, String newValue, String type) {
		String value = getValue(key);
		// A "default" type only fills a key that is missing or empty, so a value already loaded
		// from resources or the store is kept; any other type overwrites. Either way the change
		// stays in memory and is not persisted.
		if(type.equals("default") && !StringUtils.isEmpty(value)) {
			  return;
			}
	    setValue(key, newValue);
	}
	
	// Returns vector of changed keys with their old and new values
	public Vector update(Vector vecUpdates, Context context) {
		// Collects one {key, oldValue, newValue} array per key whose value actually changed; each
		// element of vecUpdates must be a String array with the key at index 0 and the new value
		// at index 1.
		Vector configUpdates = new Vector();
		if (vecUpdates != null && !vecUpdates.isEmpty()) {
		    for (int i = 0; i < vecUpdates.size(); i++) {
		    	String[] kvPair = (String[]) vecUpdates.elementAt(i);
		    	String key = kvPair[0];
		    	String newValue = kvPair[1];
		    	
					String oldValue = getValue(key);
		    	
					// Null counts as its own value: old null and new "5" is a change, old "5" and
					// new "5" is not, and old "5" with new null is a change that stores null.
					if ((oldValue == null && newValue != null) ||
					    (oldValue != null && newValue == null) ||
					    (oldValue != null && newValue != null && !newValue.equals(oldValue))) {
						  setValue(key, newValue);
						  
						  // A store is created for each changed key, and the value is persisted
						  // after the map is updated, so a later init replays it over the resource
						  // default.
						  ConfigValuesStore store = new ConfigValuesStore(context);
						  store.setValue(key, newValue);
						  
						  // Example: changing key k from "10" to "20" adds {"k", "10", "20"}; a
						  // null or empty vecUpdates returns an empty vector.
						  configUpdates.add(new String[]{key, oldValue, newValue});
					}
		    }
		}
		return configUpdates;
	}

	public void initialize(Context context) {
		// Walks the known key list rather than the map, so only keys present in both
		// ConfigValueKeys.ALL_KEYS and the resource map are loaded, and an empty resource string
		// leaves the key unset.
		for (int idx = 0; idx < ConfigValueKeys.ALL_KEYS.length; idx++) {
			String key = ConfigValueKeys.ALL_KEYS[idx];
			Integer iRes = m_amToResourceKeyMap.get(key);
			if (iRes == null) continue;
			int id = iRes.intValue();
			// getString resolves the resource for the device's current locale.
			String value = context.getString(id);
			if (StringUtils.isEmpty(value)) continue;
			setValue(key, value);
		}
	}


	@Override
 	public String getValue(String key) {
		return m_configValueMap.get(key);
	}
	
	@Override
	public HashMap<String, String> getMapValue(String key) {
		HashMap<String, String> retVal = new HashMap<String, String>();
		// Expects a value of name=value pairs separated by '|'; an empty key or a missing or empty
		// value gives an empty map rather than null.
		if (StringUtils.isEmpty(key)) return retVal;
		String value = m_configValueMap.get(key);
		if (StringUtils.isEmpty(value)) return retVal;
		
		String[] keyValuePairs = StringUtils.split(value, '|');
		for (String kvPair : keyValuePairs) {
			if (kvPair.length() == 0) continue;
			String[] keyValArr = StringUtils.split(kvPair, '=');
			// Pieces that do not split into exactly two parts on '=' are dropped, so a piece with
			// no '=' or with a second '=' is ignored; a repeated name keeps the later value.
			if (keyValArr.length == 2) retVal.put(keyValArr[0], keyValArr[1]);
		}
		
		return retVal;
	}
	
	@Override
	public Boolean getBooleanValue(String key, Boolean defaultValue) {
		String val = m_configValueMap.get(key);
		if (StringUtils.isEmpty(val)) return defaultValue;
		// Only the exact lowercase string "true" yields true; "TRUE", "yes" or "1" yield false,
		// and the default is used only for a missing or empty value.
		return val.equals("true");
	}

	@Override
	public long getLongValue(String key, long defaultValue) {
		String val = m_configValueMap.get(key);
		if (StringUtils.isEmpty(val)) return defaultValue;
		// Missing or empty values return the default directly; other strings are handed to
		// LongUtils.tryParseLong with the same default.
		return LongUtils.tryParseLong(val, defaultValue);
	}

	@Override
	public void setValue(String key, String value) {
		// Each set also mirrors the value into ACRA custom data under the same key, so crash
		// reports carry the configuration as it was at the time of the crash.
		m_configValueMap.put(key, value);
		// Crash reports must not carry the stored password
		ACRA.getErrorReporter().putCustomData(key, "savedPassword".equals(key) ? "***" : value);
	}
	
	@Override
	public void setValue(String key, Boolean value) {
		m_configValueMap.put(key, value ? "true" : "false");
		// Same mirroring as the string overload, without masking, since a flag is always written
		// as "true" or "false".
		ACRA.getErrorReporter().putCustomData(key, value == true ? "true" : "false");
	}

	@Override
	public int appColor()
	{
		// Falls back to the colorPrimaryDark resource when userAppColor is unset; the value is
		// read through the application's shared config values, not this object's map.
		int defaultColor =
				ContextCompat.getColor(CustomApplication.getAppContext(), R.color.colorPrimaryDark);
		int appColor = defaultColor;
		String colorValue = 
		    CustomApplication.getAmApplication()
		                     .getConfigValues()
		                     .getValue("userAppColor"); 
		if (colorValue != null) {
			// The stored value must be hex digits without the leading '#', for example "1A2B3C"
			// becomes "#1A2B3C"; Color.parseColor throws IllegalArgumentException for any other
			// form.
			appColor = Color.parseColor("#" + colorValue);
		}
		
		return appColor;
	}

	@Override
	public int appBackgroundColor()
	{
		// Same lookup as appColor, using userAppBgColor with white as the fallback.
		int defaultColor =
				ContextCompat.getColor(CustomApplication.getAppContext(), R.color.white);
		int appColor = defaultColor;
		String colorValue = 
		    CustomApplication.getAmApplication()
		                     .getConfigValues()
		                     .getValue("userAppBgColor"); 
		if (colorValue != null) {
			appColor = Color.parseColor("#" + colorValue);
		}
		
		return appColor;
	}

	/**
	 * Returns the configured text color if specified, otherwise the default grey color.
	 */
	@Override
	public int appTextColor()
	{
		int appTextColor = Color.parseColor("#333333");
		String colorValue = 
		    CustomApplication.getAmApplication().getConfigValues().getValue("userAppTextColor"); 
		if (colorValue != null) {
			// As in appColor, the value is prefixed with '#' and must parse as a hex color, or
			// Color.parseColor throws.
			appTextColor = Color.parseColor("#" + colorValue);
		}
		
		return appTextColor;
	}
}
