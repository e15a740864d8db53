package com.lorvafen.airmobility.client;

import com.lorvafen.airmobility.client.form.AirMobilityForm;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Services a form needs from the host application: configuration lookups, server URLs, outbox
 * saving, messages and moving between forms.
 */
public interface AirMobilityApplication
{
	public abstract AirMobilityForm getFormById(long formId);

	/**
	 * Declared to throw any Exception, so every caller has to catch or rethrow a failed save.
	 */
	public abstract void saveToOutBox(AirMobilityForm informedForm) throws Exception;
	
	/**
	 * The secure flag picks which server URL is wanted; isServerUrlStatic takes the same flag, so
	 * each mode is checked separately.
	 */
	public abstract String getServerUrl(boolean secure);
	
    public abstract void exitForm();

    public abstract void exitForm(String targetFormClassName);

    public String addURLSuffix(String sURL);

    public abstract String getClientIdentifier();

    public abstract String getClientPassword();

    public abstract String getClientVersion();
    	
    public abstract String getDeviceManufacturer();
	
    public abstract boolean isSecureMode();
	
    public abstract boolean isServerUrlStatic(boolean secure);
    
    public abstract Vector getSubmissionParameters();    

    public void updateConfigValues(Vector vPairs) throws Exception;

    public ConfigValues getConfigValues();
    
    public String getConfigValue(String sKey);
    
    public long getLongConfigValue(String sKey, long defaultValue);

    public boolean getBoolConfigValue(String sKey);

	public AirMobilityClientFactory getClientFactory();

	public void verifyExit(AirMobilityForm informedForm);

	public void recordActionTime(String string);

    public void refresh(AirMobilityForm f, String status);

    public void verifyDataSubmission(AirMobilityForm informedForm);

	public void setAdditionalFormAttributes(AirMobilityForm form, Hashtable attributes);

	public String getAdditionalSubmissionData(AirMobilityForm informedForm);

	public void setUsername(String username);

	public void displayServerMessage(String string);

	public void displayFormUnavailableMessage(String sTitle);

	public String getCurrentFormList();
	
	public String getUserRegisterUrl(String username);

	public String getUserRecoverUrl(String username);

}
