/*
 * Tests the emergency alert from end to end. Server configuration sets the timings, and the test
 * starts the service from its recorded intent. Sensor events then show that movement delays the
 * alert. The alert screen counts down, plays the alarm and puts an "alert" response in the outbox.
 * Dismissing it adds a "clear" response, and stopping the service releases its wake lock.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.PowerManager;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.EmergencyAlertActivity;
import com.lorvafen.airmobility.client.android.service.EmergencyAlertService;
import com.lorvafen.airmobility.client.android.storage.OutboxItem;
import com.lorvafen.airmobility.client.android.storage.OutboxStore;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Emergency alert: no movement for the trigger time raises the alert, which counts down, sounds and sends "alert", then "clear". */
public class EmergencyAlertTest extends DeviceTestCase
{
	/**
	 * Started activities are taken off the queue until the alert screen appears. Others are
	 * discarded, and null means no alert has started yet.
	 */
	private static Intent alertStarted()
	{
		for(Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if(i.getComponent().getClassName().equals(EmergencyAlertActivity.class.getName()))
				return i;
		return null;
	}

	private static String responseOf(OutboxItem item)
	{
		String xml = item.getSubmissionXml();
		// The returned text starts at the emergency form's response, so assertions can check its
		// first value.
		return xml.substring(xml.indexOf("templateId=\"301\""));
	}

	@Test
	public void stillnessRaisesTheAlertAndMovementPutsItOff() throws Exception
	{
		// These values are written before signInAndRefresh(), so that refresh delivers them.
		serverConfig("emergencyAlertTriggerSeconds", "4.5");
		serverConfig("emergencyAlertSensitivityDistance", "1.5");
		serverConfig("emergencyAlertFireSeconds", "1");
		serverConfig("emergencyAlertRepeatSeconds", " 300 ");
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		ShadowSensorManager accelerometer = shadowOf(sensors);
		accelerometer.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		signInAndRefresh();
		// The emergency form id comes from the refreshed server content.
		assertEquals("30", app().getEmergencyAlertFormId());
		ServiceController<EmergencyAlertService> service = startService(EmergencyAlertService.class);
		long start = System.currentTimeMillis();
		// This first call clears out activities started before the timing begins.
		alertStarted();

		// The clock checks every 2 s; a shake after 1 s keeps the alert away past 4 s, until 5 s of stillness.
		Thread.sleep(1000);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		accelerometer.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 0, 0, 9.8f }).build());
		// The two readings differ by 3 on x, more than the 1.5 sensitivity, so they count as
		// movement.
		accelerometer.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 3, 0, 9.8f }).build());
		// Sleeps until 5 s after the service started. According to the comment above, the shake
		// has pushed the alert past that point.
		Thread.sleep(Math.max(0, start + 5000 - System.currentTimeMillis()));
		assertNull(alertStarted());
		final Intent[] alert = new Intent[1];
		waitFor(() -> (alert[0] = alertStarted()) != null);
		// The alert carries the emergency form id from the configuration.
		assertEquals(30L, alert[0].getLongExtra("formId", 0));

		// The device's player knows the alarm sound the screen copies out of the assets; its ringer is on.
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		File alarm = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ringtones_emergency_alarm");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(alarm)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ActivityController<EmergencyAlertActivity> screen = Robolectric.buildActivity(EmergencyAlertActivity.class, alert[0]).setup();
		// The countdown starts at 1, the configured fire time.
		assertEquals(screen.get().getString(R.string.time_to_ea) + "1", textOf(screen.get().findViewById(R.id.alert_status)).trim());
		// The screen has copied the alarm sound into the files directory.
		assertTrue(alarm.length() > 0);
		assertTrue(ReflectionHelpers.<Ringtone>getField(screen.get(), "m_ringtone").isPlaying());
		OutboxStore outbox = new OutboxStore(screen.get());
		// One outbox item, the "alert" response, is sent once the countdown ends.
		waitFor(() -> outbox.getItems().size() == 1);
		assertEquals(screen.get().getString(R.string.sending_ea), textOf(screen.get().findViewById(R.id.alert_status)).trim());

		screen.get().findViewById(R.id.dismiss_button).performClick();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		List<OutboxItem> items = outbox.getItems();
		// Dismissing adds a second item after the alert, so there are two in all.
		assertEquals(2, items.size());
		assertTrue(responseOf(items.get(0)).startsWith("templateId=\"301\" id=\"3001\"><Value>alert</Value>"));
		assertTrue(responseOf(items.get(1)), responseOf(items.get(1)).contains("<Value>clear</Value>"));
		// A second start keeps the one wake lock, which the service releases when it stops.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// A second start command runs while the service is still alive.
		service.startCommand(0, 2);
		service.destroy();
		// Destroying the service releases the wake lock that was most recently created.
		assertFalse(lock.isHeld());
	}
}
