/*
 * Detects that the device has stayed still too long and then opens the emergency alert screen. The
 * accelerometer callback, onSensorChanged, records the time of the last change larger than the
 * sensitivity distance. doProcess, the Timer base hook, compares the time since then with the
 * trigger seconds and launches EmergencyAlertActivity. refresh must be called to set the
 * thresholds, register the sensor and start the timer. reset clears the movement state, and
 * m_isFiring blocks repeat launches until it is cleared.
 */
package com.lorvafen.airmobility.client.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lorvafen.airmobility.client.android.activity.EmergencyAlertActivity;
import com.lorvafen.airmobility.client.android.service.EmergencyAlertService;
import com.lorvafen.airmobility.client.android.utils.Timer;
import com.lorvafen.airmobility.client.utils.StringUtils;

import org.acra.ACRA;

public class EmergencyAlertTimer extends Timer implements SensorEventListener {
	public EmergencyAlertTimer(EmergencyAlertService svc) {
		super(SECOND_UNIT, 2);
		
		m_service = svc;
	}
	
	protected EmergencyAlertService m_service;
	
	protected SensorManager m_manager;
	protected Sensor m_sensor;

	protected float m_nSensitivityDistance;
	protected int m_iTriggerSeconds;
	/**
	 * Time of the last detected movement in milliseconds; null means the quiet window has not
	 * started yet, and the next doProcess starts it.
	 */
	protected Long m_lastMovementTime;
	
	protected Float m_lastXFloat;
	protected Float m_lastYFloat;
	protected Float m_lastZFloat;
	/**
	 * Running maximum of single-axis changes between consecutive readings, cleared whenever a
	 * movement is recorded.
	 */
	protected Float m_maxDistanceFloat;
	
	/**
	 * Read by doProcess and changed through reset and setFiring; while it is true no further alert
	 * screen is launched.
	 */
	protected volatile boolean m_isFiring = false;
	protected synchronized void registerListener(Context context) {
		if (m_manager == null) m_manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// The manager and sensor are looked up once and reused; each call registers this listener
		// again at the normal sensor delay.
		if (m_sensor == null) m_sensor = m_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		m_manager.registerListener(this, m_sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	protected void unregisterListener() {
		if (m_manager != null) m_manager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	// Inside the following method, we will fill out m_maxDistanceFloat and m_lastMovementTime.
	public void onSensorChanged(SensorEvent event) {
		// The first event after construction only stores a baseline, because there is no earlier
		// reading to compare with.
		if (m_lastXFloat != null && m_lastYFloat != null && m_lastZFloat != null) {
			float[] deltaFloats = { Math.abs(event.values[0] - m_lastXFloat), Math.abs(event.values[1] - m_lastYFloat), Math.abs(event.values[2] - m_lastZFloat) };
			
			for (int idx = 0; idx < deltaFloats.length; idx++) {
				if (m_maxDistanceFloat == null || deltaFloats[idx] > m_maxDistanceFloat) m_maxDistanceFloat = deltaFloats[idx];
			}
			
			// Example: x readings of 0.1 then 0.9 give a change of 0.8; with a sensitivity
			// distance of 0.5 this counts as movement and restarts the quiet window.
			if (m_maxDistanceFloat != null && m_maxDistanceFloat > m_nSensitivityDistance) { // Moved too much.
				m_lastMovementTime = System.currentTimeMillis();
				m_maxDistanceFloat = null;
			}
		}

		// The above was for the previous event. Now we initialize for the next one.
		m_lastXFloat = event.values[0];
		m_lastYFloat = event.values[1];
		m_lastZFloat = event.values[2];
	}

	public synchronized void refresh(int triggerSeconds, float nSensitivityDistance) {
		m_iTriggerSeconds = triggerSeconds;
		m_nSensitivityDistance = nSensitivityDistance;

		registerListener(m_service);
		// Starts the timer only if it is not already running; later calls just update the
		// thresholds and register the listener again.
		if (!this.isAlive()) this.start();
	}
	
	public void reset(Context context) {
		m_lastMovementTime = null;
		m_maxDistanceFloat = null;
		// Clearing both movement fields makes the next doProcess restart the full trigger window
		// instead of firing at once.
		m_isFiring = false;

		registerListener(context);
	}

	@Override
	// Inside the following method, we will look at m_maxDistanceFloat and m_lastMovementTime and send the emergency alert if necessary
	protected void doProcess() {
		// No alert is considered without a client identifier, without an
		// emergencyAlertTriggerSeconds value, or when emergencyAlertStatus is "disabled" in any
		// letter case, ignoring surrounding spaces.
		if (StringUtils.isEmpty(m_service.getAmApplication().getClientIdentifier())) return;
		if (StringUtils.isEmpty(m_service.getAmApplication().getConfigValues().getValue("emergencyAlertTriggerSeconds"))) return;
		{
			String statusStr = m_service.getAmApplication().getConfigValues().getValue("emergencyAlertStatus");
			if (statusStr != null && statusStr.trim().equalsIgnoreCase("disabled")) return;
		}

		boolean sendIt = false;
		// The first pass only starts the window, so an alert needs a later pass. Example: with
		// triggerSeconds 30, a quiet gap of 31000 ms exceeds 30000 and sets sendIt, while exactly
		// 30000 does not.
		if (m_lastMovementTime == null) m_lastMovementTime = System.currentTimeMillis();
		else if (System.currentTimeMillis() - m_lastMovementTime > m_iTriggerSeconds * 1000L) sendIt = true;
		
		if (sendIt && !m_isFiring) {
			try {
				String idStr = m_service.getAmApplication().getEmergencyAlertFormId();
				if (StringUtils.isEmpty(idStr)) {
					// With no emergency alert form, the state is reset and the exception is only
					// reported silently to ACRA, so the timer keeps running and tries again after
					// another full quiet window.
					reset(m_service);
					throw new Exception("Emergency Alert Form not found.");
				}
				// Set before launching so later passes do not open a second alert screen; the
				// listener is removed so no movement is tracked while the alert is showing.
				m_isFiring = true;
				unregisterListener();

				// Raise the emergency alert screen
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(m_service.getPackageName(), EmergencyAlertActivity.class.getName()));
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
				// service, not from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The form id is passed as a long extra named formId, so idStr must be numeric.
				intent.putExtra("formId", Long.parseLong(idStr));
				
				m_service.startActivity(intent);
			} catch (Exception ex) {
				ACRA.getErrorReporter().handleSilentException(ex);
			}
		}
	}
	
	@Override public void terminate() {
		// Unregisters first so no sensor callbacks arrive once the timer stops.
		unregisterListener();
		super.terminate();
	}

	public boolean isFiring() {
		return m_isFiring;
	}

	public void setFiring(boolean isFiring) {
		m_isFiring = isFiring;
	}
}
