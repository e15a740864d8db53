/*
 * Runs emergency alert monitoring as a started service. Each start either resets the current
 * EmergencyAlertTimer or re-reads the configuration to decide whether monitoring should run.
 * refresh starts or updates the timer with a trigger time in seconds and a sensitivity distance,
 * and holds a partial wake lock while the timer runs. If any needed value is missing, non-positive
 * or disabled, refresh terminates the timer and stops the service instead. Two static Timer slots
 * are shared across service instances and are cleared only by shutdown. onDestroy terminates the
 * instance timer and releases the wake lock.
 */
package com.lorvafen.airmobility.client.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.EmergencyAlertTimer;
import com.lorvafen.airmobility.client.android.utils.Timer;
import com.lorvafen.airmobility.client.utils.StringUtils;

//-----------------------------------------------------------------------------
public class EmergencyAlertService extends Service {
    //-------------------------------------------------------------------------

    protected static Timer m_triggerTimer = null;
    /**
     * Both timers are static, so they outlive any single service instance; shutdown terminates and
     * clears whichever slot is set.
     */
    protected static Timer m_repeatTimer = null;

    //-------------------------------------------------------------------------
    protected EmergencyAlertTimer m_timer = new EmergencyAlertTimer(this);
    /**
     * The wake lock is kept across refreshes and created without reference counting, so repeated
     * acquire calls leave one hold, which a single release in onDestroy ends.
     */
    protected PowerManager.WakeLock m_wakeLock = null;

    //-------------------------------------------------------------------------
    public static void startEmergencyService(Context context) {
	context.startService(new Intent(context, EmergencyAlertService.class));
    }

    //-------------------------------------------------------------------------
    public static void reset(Context context) {
	// The reset extra makes handleStart call the running timer's reset instead of refreshing; if
	// there is no timer, handleStart falls back to refresh.
	Intent service = new Intent(context, EmergencyAlertService.class);
	service.putExtra("reset", true);
	context.startService(service);
    }

    //-------------------------------------------------------------------------
    public static void shutdown(Context context) {
	// The static timers are terminated and nulled here because onDestroy only handles the instance
	// timer.
	if (getTriggerTimer() != null) {
	    getTriggerTimer().terminate();
	    setTriggerTimer(null);
	}
	if (getRepeatTimer() != null) {
	    getRepeatTimer().terminate();
	    setRepeatTimer(null);
	}
	context.stopService(new Intent(context, EmergencyAlertService.class));
    }

    //-------------------------------------------------------------------------
    public AndroidAirMobilityApplication getAmApplication() {
	// This assumes the process's Application is a CustomApplication; any other type fails the
	// cast.
	CustomApplication cApplication = ((CustomApplication) getApplication());
	return cApplication.getAmApplication();
    }

    //-------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
	// This is a start-only service, so binding returns no interface.
	return null;
    }

    //-------------------------------------------------------------------------
    @Override public void onDestroy() {
	if (m_timer != null) {
	    m_timer.terminate();
	}
	m_timer = null;

	if ((m_wakeLock != null) && (m_wakeLock.isHeld())) {
	    m_wakeLock.release();
	}
	m_wakeLock = null;

	super.onDestroy();
    }

    //-------------------------------------------------------------------------
    protected synchronized void refresh() {
	// Config values are strings and may hold fractions such as "1.5", so they are parsed as
	// floats and truncated to whole seconds.
	String triggerSeconds = getAmApplication().getConfigValues().getValue("emergencyAlertTriggerSeconds");
	Integer triggerSecondsFloat = null;
	if (!(StringUtils.isEmpty(triggerSeconds))) {
	    // For example "0.5" becomes 0, which the check below treats like a missing value, so the
	    // service stops.
	    triggerSecondsFloat = Float.valueOf(triggerSeconds).intValue();
	}

	String status = getAmApplication().getConfigValues().getValue("emergencyAlertStatus");
	// Any other status, and no status at all, counts as enabled.
	boolean isDisabled = (status != null && status.trim().equalsIgnoreCase("disabled"));
	
	String distanceString = getAmApplication().getConfigValues().getValue("emergencyAlertSensitivityDistance");
	Float sensitivityDistance = null;
	if (!(StringUtils.isEmpty(distanceString))) {
	    sensitivityDistance = Float.valueOf(distanceString);
	}

	// Monitoring needs every one of these: not disabled, a client identifier, a trigger time of at
	// least one second, a positive distance and an emergency alert form id. A NaN distance also
	// fails the distance test.
	if ((isDisabled)
		|| (StringUtils.isEmpty(getAmApplication().getClientIdentifier()))
		|| (triggerSecondsFloat == null) || (triggerSecondsFloat <= 0)
		|| (sensitivityDistance == null) || !(sensitivityDistance > 0)
		|| (StringUtils.isEmpty(getAmApplication().getEmergencyAlertFormId()))
	) {
	    if (m_timer != null) {
		m_timer.terminate();
	    }
	    m_timer = null;
	    // stopSelf ends this started service, and its onDestroy then releases any wake lock still
	    // held.
	    stopSelf();
	} else {
	    if (m_timer == null) {
		m_timer = new EmergencyAlertTimer(this);
	    }
	    // This runs on every qualifying start, so a config change reaches an existing timer
	    // without recreating it.
	    m_timer.refresh(triggerSecondsFloat, sensitivityDistance);

	    if (m_wakeLock == null) {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
		"Emergency Alert");
		m_wakeLock.setReferenceCounted(false);
	    }
	    // The lock is acquired without a timeout and stays held until onDestroy.
	    m_wakeLock.acquire();
	}
    }

    //-------------------------------------------------------------------------
    protected void handleStart(Intent intent) {
	boolean reset = false;
	if (intent != null) {
	    reset = intent.getBooleanExtra("reset", false);
	}
	// A reset request that arrives when no timer exists does a full refresh instead.
	if ((reset) && (m_timer != null)) {
	    m_timer.reset(this);
	} else {
	    refresh();
	}
    }

    //-------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	handleStart(intent);

	// START_STICKY asks the system to restart the service after it is killed. Such a restart may
	// deliver a null intent, which handleStart treats as a plain refresh.
	return START_STICKY;
    }

    //-------------------------------------------------------------------------
    @Override
    public void onStart(Intent intent, int startId) {
	// This legacy start callback is routed to the same handleStart as onStartCommand.
	handleStart(intent);
    }

    //-------------------------------------------------------------------------
    public static Timer getTriggerTimer() {
	return m_triggerTimer;
    }

    //-------------------------------------------------------------------------
    public static void setTriggerTimer(Timer triggerTimer) {
	m_triggerTimer = triggerTimer;
    }

    //-------------------------------------------------------------------------
    public static Timer getRepeatTimer() {
	return m_repeatTimer;
    }

    //-------------------------------------------------------------------------
    public static void setRepeatTimer(Timer repeatTimer) {
	m_repeatTimer = repeatTimer;
    }

    //-------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
