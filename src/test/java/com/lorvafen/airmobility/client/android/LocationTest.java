/*
 * Drives the location service end to end. Server settings turn on GPS, breadcrumb capture and
 * submission, and GPS with documents, and location permissions are granted. The service starts
 * only after signInAndRefresh. A simulated fix then travels from the shadow location manager
 * through the service into the breadcrumb queue, the server's batch files, the settings GPS log
 * and a form's submission XML. A second fix is sent while the client id is one the server refuses,
 * and it must stay queued. After each simulated fix the main looper is idled so listener callbacks
 * run before the checks.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.service.LocationService;
import com.lorvafen.airmobility.client.android.storage.GpsStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** Location: the last fix goes out with the next submission, GPS status is logged, breadcrumbs are queued and sent. */
public class LocationTest extends DeviceTestCase
{
	@Test
	public void fixesAreKeptLoggedQueuedAndSubmitted() throws Exception
	{
		serverConfig("gpsAuthorizedByUser", "true");
		serverConfig("submitGpsBreadCrumbs", "true");
		serverConfig("gpsBreadCrumbCaptureInterval", "1");
		serverConfig("gpsBreadCrumbSubmissionInterval", "1");
		serverConfig("DocAndGPS", "true");
		// Both location permissions are granted on the shadow application before the service
		// starts, so its permission checks find them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		signInAndRefresh();
		ServiceController<LocationService> service = startService(LocationService.class);

		ShadowLocationManager gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
		// Switching the provider off and then on creates the "gps disabled" and "gps enabled"
		// entries that the log check below expects, in that order.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7128);
		fix.setLongitude(-74.006);
		// The fix carries the current wall time, and the expected batch XML builds its time
		// attribute from fix.getTime().
		fix.setTime(System.currentTimeMillis());
		gps.simulateLocation(fix);
		// Idling the main looper delivers the simulated fix to listeners registered on it; until
		// then nothing reaches the queue.
		shadowOf(Looper.getMainLooper()).idle();
		// Queued, sent, and dropped from the queue once the server took it.
		waitFor(() -> batch(1) != null && new GpsStore(m_main).size() == 0);
		// The batch holds exactly one GpsFix. Latitude and longitude are written as given (40.7128
		// and -74.006), and reportedInfo is the provider name.
		assertEquals("<GpsFixes><GpsFix time=\"" + fix.getTime() + "\" latitude=\"40.7128\" longitude=\"-74.006\" reportedInfo=\"gps\"/></GpsFixes>",
				new String(Files.readAllBytes(batch(1).toPath()), StandardCharsets.UTF_8));

		// The settings tab's GPS log row shows the status changes.
		m_main.findViewById(R.id.navigation_settings).performClick();
		// The GPS row is found by its string resource, not by fixed text.
		tap(listIn(m_main.findViewById(R.id.main_layout_settingscontainer)), m_main.getString(R.string.gps_name));
		String log = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Passing the log as the assertion message prints the whole log if any of the three
		// entries is missing.
		assertTrue(log, log.contains("Location service started") && log.contains("gps disabled") && log.contains("gps enabled"));
		// Clearing the recorded dialogs keeps later getLatestAlertDialog calls from seeing this
		// one.
		ShadowAlertDialog.reset();

		// The last fix is also attached to an ordinary form: the submission XML of Expense Note
		// carries its coordinates.
		String xml = openForm("Expense Note").getForm().getSubmissionXml("s1");
		assertTrue(xml, xml.contains("latitude=\"40.7128\" longitude=\"-74.006\""));

		// A refused batch stays queued for the next turn.
		app().setClientIdentifier("5550199999");
		// The next fix, a hot fix interval (60 s) later.
		Location next = new Location(fix);
		// Copying fix keeps its coordinates, and both clocks advance by the same 60 s: 60000 ms of
		// wall time here.
		next.setTime(fix.getTime() + 60000);
		// 60 s expressed in nanoseconds of elapsed realtime: 60000000000.
		next.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 60000000000L);
		gps.simulateLocation(next);
		shadowOf(Looper.getMainLooper()).idle();
		// First wait until the new fix is queued.
		waitFor(() -> new GpsStore(m_main).size() == 1);
		// The sleep gives the submission loop time to try a send; afterwards the fix must still be
		// queued and no second batch file may exist.
		Thread.sleep(2500);
		assertEquals(1, new GpsStore(m_main).size());
		assertNull(batch(2));
		service.destroy();
	}

	/** The n-th batch of breadcrumbs the stand-in accepted, or null. */
	private File batch(int n)
	{
		// Searches every directory under the m_work root for breadcrumbs/n.xml and returns the
		// first match. Numbering starts at 1, so the first accepted batch is batch(1).
		for(File work : m_work.getRoot().listFiles())
			if(new File(work, "breadcrumbs/" + n + ".xml").isFile())
				return new File(work, "breadcrumbs/" + n + ".xml");
		return null;
	}
}
