package com.lorvafen.airmobility.client.android.activity;

import android.content.res.AssetManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField;
import com.lorvafen.airmobility.client.android.service.EmergencyAlertService;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.FormStore;
import com.lorvafen.airmobility.client.android.storage.OutboxItem;
import com.lorvafen.airmobility.client.android.storage.OutboxStore;
import com.lorvafen.airmobility.client.android.utils.Timer;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.AirMobilityFormCollection;
import com.lorvafen.airmobility.client.form.FormInitListener;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;

import org.acra.ACRA;

/**
 * Full-screen countdown for an emergency alert. Unless it is dismissed, it submits an "alert"
 * record once the delay runs out, then resubmits it on a repeat timer. Closing the screen after
 * the alert has fired submits a "clear" record.
 */
public class EmergencyAlertActivity extends CustomActivity implements FormInitListener
{
	protected AndroidAirMobilityForm			m_emergencyAlertForm;
	protected int								m_iFireSeconds;
	protected Timer								m_triggerTimer;
	protected Timer								m_repeatTimer;
	protected Ringtone 							m_ringtone;
	protected TextView 							m_statusTextView;
	
	public EmergencyAlertActivity()
	{
		// -1 means the countdown length has not been read yet. onCreate always replaces it before
		// the trigger timer starts.
		m_iFireSeconds = -1;
	}
	
    public AndroidAirMobilityApplication getAmApplication() {
    	CustomApplication app = (CustomApplication) getApplication();
    	return (CustomApplication.getAmApplication());
    }	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_emergencyAlertForm = null;
		
		try
		{
	    	// Create a form from the forms collection and assign a context to it so it can get config values
			AirMobilityFormCollection formCollection = getAmApplication().getFormCollection();
	    	if (formCollection != null) {
	    		// Get the form ID from the intent extras
	    		long lFormId = this.getIntent().getLongExtra("formId", -1);

	    		// If not found in the intent extras, try to get it from the saved state after a configuration change (if any)
	    		if (lFormId < 0)
	    			lFormId = savedInstanceState.getLong("formId", -1);
	    		
				// We must have an ID to continue
	    		if (lFormId > 0) {
	    			// Make sure forms collection has this form's XML data
	    			FormStore formStore = new FormStore(this);
	    			// The form XML from FormStore is stored on the collection's index entry before
	    			// getFormById, so the form can be built from it.
	    			formCollection.getIndexById(lFormId).setFormXml(formStore.getFormXml(lFormId));
	    			// Now retrieve the form
	    			m_emergencyAlertForm = (AndroidAirMobilityForm) formCollection.getFormById(getAmApplication(), lFormId, this);
	    		}
	    	}

	    	// A missing form, or any exception while building or initializing it, is reported
	    	// silently and closes the activity. No sound or timer is started in that case.
	    	if (m_emergencyAlertForm == null)
	    		throw new Exception(getString(R.string.ea_form_not_found));
	    	
			// Initialize the form object
			m_emergencyAlertForm.setContext(this);
			m_emergencyAlertForm.initialize();
	    }
	    catch(Exception ex)
	    {
	    	ACRA.getErrorReporter().handleSilentException(ex);
	    	finish();
	    	return;
	    }
	    
	    // Start playing the alert ringtone
		try
		{
			// A failure to play the sound is only printed. The countdown and the alert still go
			// ahead.
			playAlarm();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	    
	    // Determine the delay for sending the emergency alert from app properties
    	int iFireSeconds = 20;
    	// Defaults to 20 seconds, and a blank or non-numeric value keeps the default. Whitespace
    	// is trimmed, so " 30 " gives 30.
    	String sFireSeconds = getAmApplication().getConfigValues().getValue("emergencyAlertFireSeconds");
    	if (!StringUtils.isEmpty(sFireSeconds)) {
    		try {
    			iFireSeconds = Integer.parseInt(sFireSeconds.trim());
    		}
    		catch(Exception p) {}
    	}
    	m_iFireSeconds = iFireSeconds;
        
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.am_emergency_alert, null);
    	
        m_statusTextView = (TextView) layout.findViewById(R.id.alert_status);
        m_statusTextView.setText(getString(R.string.time_to_ea) + m_iFireSeconds);
        Button button = (Button) layout.findViewById(R.id.dismiss_button);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        // Timer callbacks reach the screen only through updateStatusDisplay, which posts to the UI
        // thread.
        startTriggerTimer();

		setContentView(layout);
	}

	@Override
    protected void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);
		// Handle the case when activity has a configuration change by saving the form
		if (m_emergencyAlertForm != null)
			instanceState.putLong("formId", m_emergencyAlertForm.getId());
    }
	
	/**
	 * Clears both the local field and the reference held by EmergencyAlertService. m_repeatTimer
	 * is non-null only after the alert has fired, and onDestroy relies on that to decide whether
	 * to send "clear".
	 */
	protected void endRepeatTimer()
	{
		if (m_repeatTimer != null && m_repeatTimer.isAlive())
			m_repeatTimer.terminate();
		EmergencyAlertService.setRepeatTimer(null);
		m_repeatTimer = null;
	}
	
	/**
	 * The repeat interval defaults to 300 seconds. The old timer is ended first, so only one
	 * repeat timer is registered with EmergencyAlertService.
	 */
	protected synchronized void startRepeatTimer()
	{
		// Determine the delay between successive repeats from app properties
		int iRepeatSeconds = 300;
    	String sRepeatSeconds = getAmApplication().getConfigValues().getValue("emergencyAlertRepeatSeconds");
    	if (!StringUtils.isEmpty(sRepeatSeconds)) {
    		try {
    			iRepeatSeconds = Integer.parseInt(sRepeatSeconds.trim());
    		}
    		catch(Exception p) {}
    	}

    	// Stop any currently running repeat timer
		endRepeatTimer();

		// Start the repeat timer
		m_repeatTimer = new Timer(Timer.SECOND_UNIT, iRepeatSeconds) {
			protected void doProcess() {
	    		try
	    		{
					// A failed submission is reported, and the exception does not leave doProcess.
					submitRecord("alert");
	    		}
	    		catch(Exception ex)
	    		{
	    			ACRA.getErrorReporter().handleSilentException(ex);
	    		}
			}
		};
		EmergencyAlertService.setRepeatTimer(m_repeatTimer);
		m_repeatTimer.start();
	}
	
	protected void endTriggerTimer()
	{
		if (m_triggerTimer != null && m_triggerTimer.isAlive())
			m_triggerTimer.terminate();
		EmergencyAlertService.setTriggerTimer(null);
		m_triggerTimer = null;
	}

	/**
	 * The countdown is measured from the wall-clock time at which the timer was created, not by
	 * counting 200 ms ticks. A late tick therefore never makes the display drift.
	 */
	protected synchronized void startTriggerTimer()
	{
    	// Stop any currently running trigger timer
		endTriggerTimer();

    	// Start the trigger timer which executes every 200ms
		m_triggerTimer = new Timer(Timer.MILLISECOND_UNIT, 200) {
			private long m_iStartTime = System.currentTimeMillis();
			private int m_iSecondsRemaining = -1;
			private boolean m_isTimedOut = false;
			protected void doProcess() {
				// Calculate elapsed time and number of seconds to display
				long lCountdownTime = m_iFireSeconds * 1000L;
				long lElapsedTime = System.currentTimeMillis() - m_iStartTime;
				long lRemainingTime = lCountdownTime - lElapsedTime;
				double dRemainingTime = lRemainingTime / 1000.0;
				int iDelaySeconds = (int) Math.ceil(dRemainingTime);
				if (iDelaySeconds != m_iSecondsRemaining) {
					m_iSecondsRemaining = iDelaySeconds;
					updateStatusDisplay(getString(R.string.time_to_ea) + m_iSecondsRemaining);
				}
				// If we have timed out, terminate this timer (real action happens in finish method)
				if (lRemainingTime <= 0) {
					m_isTimedOut = true;
					terminate();
				}
			}
			public void doFinalActions() {
				if (m_isTimedOut) {
					updateStatusDisplay(getString(R.string.sending_ea));
					startRepeatTimer();					
				}					
			}
		};
		EmergencyAlertService.setTriggerTimer(m_triggerTimer);
		m_triggerTimer.start();
	}

	// Saves a new record for the given status (either alert or clear)
	public void submitRecord(String sResponseCode) throws Exception
	{
		// Start and end time are the same, so each record is stamped with the moment it was
		// submitted.
		m_emergencyAlertForm.setStartTime(System.currentTimeMillis());
		m_emergencyAlertForm.setEndTime(m_emergencyAlertForm.getStartTime());

    	// Find the response code field and set its value
		for (int i = 0; i < m_emergencyAlertForm.size(); ++i) {
	    	String fieldPrompt = m_emergencyAlertForm.getField(i).getPrompt();
	    	// The field is found by comparing its prompt with the localized response_code string,
	    	// and only the first match is set. If no field matches, the record is still submitted
	    	// without a code.
	    	if (fieldPrompt != null && fieldPrompt.equals(getString(R.string.response_code))) {
	    		AirMobilityField responseCodeField = m_emergencyAlertForm.getField(i);
	    		// Ensure the field's view has been created before setting its value
	    		((AndroidAirMobilityField) responseCodeField).getView();
	    		responseCodeField.setValue(sResponseCode);
	    		break;
	    	}
		}

    	// A new OutboxItem is built on every call, so each repeat adds a separate outbox record.
    	OutboxItem record = new OutboxItem(m_emergencyAlertForm);
    	OutboxStore store = new OutboxStore(this);

		// Add the record to the outbox
		store.addItem(record);

		// Update the main menu
		final MainActivity mainActivity = MainActivity.getLastInstance();
		if (mainActivity != null) {
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					mainActivity.updateMainMenu();
				}
			});
		}

    	// Tell the service to look for outbox items
		OutboxService.startOutboxService(this);
	}

	protected void updateStatusDisplay(final String sStatus)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if (m_statusTextView != null)
					m_statusTextView.setText(sStatus);
			}
		});
	}
	
	/**
	 * The sound is stopped first in every case. The repeat timer is ended before "clear" is
	 * submitted, so no further "alert" follows it.
	 */
	@Override
	protected void onDestroy() {
		// Always make sure alarm is turned off
		dismissAlarm();
		
		// If we had already triggered, send a clear message
		if (m_repeatTimer != null) {
			// Stop the repeat timer
			endRepeatTimer();
			// Submit the record
    		try
    		{
				submitRecord("clear");
    		}
    		catch(Exception ex)
    		{
    			ACRA.getErrorReporter().handleSilentException(ex);
    		}
		}
		// Cancel the trigger timer if it's still active
		endTriggerTimer();
		
		super.onDestroy();
	};
	
	public void beforeInitialize(AirMobilityForm form) {};
	
    // Dismisses any alarm sound currently playing
	protected void dismissAlarm()
	{
		// Also resets EmergencyAlertService, not only the local ringtone.
		EmergencyAlertService.reset(this);
		if (m_ringtone != null) {
			if (m_ringtone.isPlaying())
				m_ringtone.stop();
			m_ringtone = null;
		}
	}
	
	// Plays the emergency alarm ringtone
	// Looks for "ringtones_emergency_alarm" in the private app file storage. If not found, copies it there from "ringtones/emergency_alarm.ogg" in the assets.
    protected synchronized void playAlarm() throws Exception
    {
    	// Does nothing while the ringtone is already playing, so repeated calls never start a
    	// second sound.
    	if (m_ringtone == null || !m_ringtone.isPlaying()) {
    		
    		String baseDirectory = getFilesDir().getAbsolutePath();
    		if (!baseDirectory.endsWith("/"))
    			baseDirectory += "/";
    		String sPrivatePath = baseDirectory + "ringtones_emergency_alarm";
    		File ringtoneFile = new File(sPrivatePath);
    		// The asset is copied once into private storage and later runs reuse the copy. Copy
    		// errors are only printed, and the sound is skipped if the file still does not exist.
    		if (!ringtoneFile.exists()) {
    			try {
    				AssetManager assetManager = getResources().getAssets();
    				BufferedInputStream in = new BufferedInputStream(assetManager.open("ringtones/" + "emergency_alarm.ogg"));
   		    		BufferedOutputStream out = new BufferedOutputStream(openFileOutput("ringtones_emergency_alarm", MODE_PRIVATE));
		    		int inbyte;
		    		while((inbyte = in.read()) != -1) {
		    			out.write(inbyte);
		    		}
		    		out.flush();
		    		out.close();
	    			in.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		
    		// Play the ringtone (if we got one)
    		if (ringtoneFile.exists())
    		{
	    		m_ringtone = RingtoneManager.getRingtone(this, Uri.fromFile(ringtoneFile));
	    		m_ringtone.play();
    		}
    	}
    }
}
