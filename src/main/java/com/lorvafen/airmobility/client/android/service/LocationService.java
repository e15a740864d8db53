package com.lorvafen.airmobility.client.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.gps.GpsFixData;
import com.lorvafen.airmobility.client.android.storage.GpsStatusStore;
import com.lorvafen.airmobility.client.android.storage.GpsStore;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.android.utils.HttpUtils;
import com.lorvafen.airmobility.client.android.utils.Timer;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.utils.XMLUtils;
import com.lorvafen.airmobility.client.xml.Document;

import java.util.List;

//-----------------------------------------------------------------------------
/**
 * Listens to the GPS and network providers and keeps the last fix, which goes out with form
 * submissions. Status changes go to the GPS log. With submitGpsBreadCrumbs set to true, the last
 * fix is queued in GpsStore every gpsBreadCrumbCaptureInterval seconds, and the queue is sent to
 * the server every gpsBreadCrumbSubmissionInterval seconds.
 */
public class LocationService extends Service implements LocationListener {
	//-------------------------------------------------------------------------

	/**
	 * Static, so the last fix outlives the service; readers check its age.
	 */
	protected static volatile GpsFixData m_lastFix = null;

	protected LocationManager m_locationManager = null;
	protected Timer m_breadCrumbTimer = null;
	protected Timer m_breadCrumbSubmitTimer = null;
	protected long m_lLastQueuedTimestamp = 0;

	//-------------------------------------------------------------------------
	public static GpsFixData getLastFix() {
		return m_lastFix;
	}

	//-------------------------------------------------------------------------
	public AndroidAirMobilityApplication getAmApplication() {
		CustomApplication cApplication = ((CustomApplication) getApplication());
		return cApplication.getAmApplication();
	}

	//-------------------------------------------------------------------------
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	//-------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start rereads the config, so a changed interval applies from here.
		stopListening();
		startListening();
		return START_STICKY;
	}

	//-------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		stopListening();
		logStatus("Location service stopped");
		super.onDestroy();
	}

	//-------------------------------------------------------------------------
	protected synchronized void startListening() {
		// Intervals are in seconds.
		long lHotFixSeconds = getAmApplication().getConfigValues().getLongValue("gpsHotFixInterval", 60);
		m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		try {
			for (String sProvider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (m_locationManager.getAllProviders().contains(sProvider)) {
					m_locationManager.requestLocationUpdates(sProvider, lHotFixSeconds * 1000, 0, this);
				}
			}
			logStatus("Location service started");
		}
		catch (SecurityException e) {
			// No location permission: nothing to listen to.
			logStatus("Location permission missing");
			stopSelf();
			return;
		}

		if (getAmApplication().getConfigValues().getBooleanValue("submitGpsBreadCrumbs", false)) {
			int iCaptureSeconds = (int) getAmApplication().getConfigValues().getLongValue("gpsBreadCrumbCaptureInterval", 60);
			m_breadCrumbTimer = new Timer(Timer.SECOND_UNIT, iCaptureSeconds) {
				@Override protected void doProcess() {
					queueBreadCrumb();
				}
			};
			m_breadCrumbTimer.start();

			int iSubmitSeconds = (int) getAmApplication().getConfigValues().getLongValue("gpsBreadCrumbSubmissionInterval", 60);
			m_breadCrumbSubmitTimer = new Timer(Timer.SECOND_UNIT, iSubmitSeconds) {
				@Override protected void doProcess() {
					submitBreadCrumbs();
				}
			};
			m_breadCrumbSubmitTimer.start();
		}
	}

	//-------------------------------------------------------------------------
	protected synchronized void stopListening() {
		if (m_locationManager != null) {
			m_locationManager.removeUpdates(this);
			m_locationManager = null;
		}
		if (m_breadCrumbTimer != null) {
			m_breadCrumbTimer.terminate();
			m_breadCrumbTimer = null;
		}
		if (m_breadCrumbSubmitTimer != null) {
			m_breadCrumbSubmitTimer.terminate();
			m_breadCrumbSubmitTimer = null;
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Queues the last fix once, while the store holds fewer than GpsStore.MAX_ITEMS.
	 */
	protected void queueBreadCrumb() {
		GpsFixData fix = m_lastFix;
		if (fix == null || fix.getTimestamp() == m_lLastQueuedTimestamp)
			return;

		GpsStore gpsStore = new GpsStore(CustomApplication.getAppContext());
		if (gpsStore.size() < GpsStore.MAX_ITEMS) {
			gpsStore.addGpsFixData(fix);
			m_lLastQueuedTimestamp = fix.getTimestamp();
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Sends one batch of queued fixes. They leave the store only once the server accepts them, so
	 * a refused or unanswered send keeps them for the next turn.
	 */
	protected void submitBreadCrumbs() {
		GpsStore gpsStore = new GpsStore(CustomApplication.getAppContext());
		List<GpsFixData> fixes = gpsStore.getFixesToSend();
		if (fixes.isEmpty())
			return;

		StringBuffer sb = new StringBuffer("<GpsFixes>");
		for (GpsFixData fix : fixes) {
			sb.append("<GpsFix time=\"").append(fix.getTimestamp()).append("\"");
			appendAttribute(sb, "latitude", fix.getLatitude());
			appendAttribute(sb, "longitude", fix.getLongitude());
			appendAttribute(sb, "altitude", fix.getAltitude());
			appendAttribute(sb, "speed", fix.getSpeed());
			appendAttribute(sb, "course", fix.getCourse());
			appendAttribute(sb, "reportedInfo", fix.getReportedInfo());
			sb.append("/>");
		}
		sb.append("</GpsFixes>");

		// Base URL, the command, then every submission parameter.
		String sUrl = StringUtils.addURLParameter(getAmApplication().getServerUrl(true), "command", "submitGpsBreadCrumbs");
		sUrl = AndroidServerUtils.addSubmissionParameters(getAmApplication(), sUrl);

		try {
			Document oDocument = new Document();
			oDocument.initialize(HttpUtils.getDataString(sUrl, sb.toString(), "text/xml"));
			if (oDocument.getNodeList("/AirMobilityServerMessage/ProcessingError").size() == 0
					&& oDocument.getNodeList("/AirMobilityServerMessage/ProcessingResult").size() > 0) {
				gpsStore.removeItems(fixes);
			}
		}
		catch (Exception e) {
			// No answer: the fixes stay queued.
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Empty values are left out.
	 */
	protected static void appendAttribute(StringBuffer sb, String sName, String sValue) {
		if (!StringUtils.isEmpty(sValue))
			sb.append(' ').append(sName).append("=\"").append(XMLUtils.formatXmlString(sValue)).append('"');
	}

	//-------------------------------------------------------------------------
	protected void logStatus(String sStatus) {
		new GpsStatusStore(CustomApplication.getAppContext()).updateStatus(sStatus);
	}

	//-------------------------------------------------------------------------
	@Override
	public void onLocationChanged(Location location) {
		GpsFixData fix = new GpsFixData(location.getTime(),
				Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));
		if (location.hasAltitude())
			fix.setAltitude(Double.toString(location.getAltitude()));
		if (location.hasSpeed())
			fix.setSpeed(Float.toString(location.getSpeed()));
		if (location.hasBearing())
			fix.setCourse(Float.toString(location.getBearing()));
		fix.setReportedInfo(location.getProvider());
		m_lastFix = fix;
	}

	//-------------------------------------------------------------------------
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		String[] saStatus = { "out of service", "temporarily unavailable", "available" };
		logStatus(provider + " " + (status >= 0 && status < saStatus.length ? saStatus[status] : Integer.toString(status)));
	}

	//-------------------------------------------------------------------------
	@Override
	public void onProviderEnabled(String provider) {
		logStatus(provider + " enabled");
	}

	//-------------------------------------------------------------------------
	@Override
	public void onProviderDisabled(String provider) {
		logStatus(provider + " disabled");
	}
}
