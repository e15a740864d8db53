/*
 * Builds server URLs from config values and submission parameters, fetches the answers over HTTP,
 * and stores what they hold. retrieveServerData parses the XML answer into rows with getRows and
 * getAttributes. It then writes config values, background images and ticker items to their stores
 * and downloads missing images through retrieveServerFile. The other statics fetch single strings,
 * files or the check-in roster, test the connection, and open URLs. Every file write goes through
 * a temporary file that is renamed into place.
 */
package com.lorvafen.airmobility.client.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidConfigValues;
import com.lorvafen.airmobility.client.android.ConnectException;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.background.BackgroundHandler;
import com.lorvafen.airmobility.client.android.background.RetrieveFormsHandler;
import com.lorvafen.airmobility.client.android.storage.BackgroundImageStore;
import com.lorvafen.airmobility.client.android.storage.TickerItemStore;
import com.lorvafen.airmobility.client.storage.BackgroundImageIndex;
import com.lorvafen.airmobility.client.storage.TickerItemIndex;
import com.lorvafen.airmobility.client.utils.LongUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.xml.Document;
import com.lorvafen.airmobility.client.xml.Node;
import com.lorvafen.airmobility.client.xml.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The app's requests to the forms server: the refresh, single strings and files, check-in data,
 * the connection test, and opening URLs in a viewer.
 */
public class AndroidServerUtils {
	/**
	 * Both values are milliseconds: 30 s to connect and 60 s between reads. openConnection applies
	 * them for file downloads and the connection test.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	// Country named by the last refresh answer, shown by About.
	public static String lastCountryName;

	private AndroidAirMobilityApplication m_application;

	/**
	 * retrieveServerData throws this when the first ProcessingError has code UnrecognizedId, which
	 * lets callers tell an unknown client apart from other failures.
	 */
	public static class UnrecognizedIdException extends Exception {
	}

	// Runs in a field initializer of the application, so only the reference is kept.
	public AndroidServerUtils(AndroidAirMobilityApplication application) {
		m_application = application;
	}

	/**
	 * Asks the server for the refresh data. The answer is parsed in full before anything is
	 * stored, so a failure leaves every store as it was. Config values, background images and
	 * ticker items are applied here; the rest goes back as the Map RetrieveFormsRunnable reads.
	 */
	public Map<String, ?> retrieveServerData(Context context, RetrieveFormsHandler handler) throws Exception {
		// Empty config values fall back to the command getForms and the parameter name formList.
		String sCommand = m_application.getConfigValue("serverCommand");
		String sFormListParam = m_application.getConfigValue("serverFormListParam");
		String sUrl = m_application.getServerUrl(true);
		sUrl = StringUtils.addURLParameter(sUrl, "command", StringUtils.isEmpty(sCommand) ? "getForms" : sCommand);
		sUrl = StringUtils.addURLParameter(sUrl, StringUtils.isEmpty(sFormListParam) ? "formList" : sFormListParam, m_application.getCurrentFormList());
		sUrl = addSubmissionParameters(m_application, sUrl);

		String sXml;
		try {
			sXml = HttpUtils.getDataString(sUrl);
		}
		catch (Exception e) {
			// Any fetch failure is wrapped in ConnectException, which keeps it apart from the
			// parse and processing errors thrown below.
			throw new ConnectException(e);
		}

		Document document = new Document();
		document.initialize(sXml);
		String sRoot = "/AirMobilityServerMessage/";
		NodeList errors = document.getNodeList(sRoot + "ProcessingError");
		// Only the first ProcessingError counts. Its errorMessage child text, or nothing, goes
		// into the exception, and no store has been touched yet.
		if (errors.size() > 0) {
			if ("UnrecognizedId".equals(errors.getNode(0).getAttribute("code")))
				throw new UnrecognizedIdException();
			Node message = errors.getNode(0).getFirstChildNode("errorMessage");
			throw new Exception("Processing error: " + (message == null ? "" : message.getCData()));
		}

		Map<String, Object> data = new HashMap<String, Object>();
		// Forms use getRows without names, so each row is the Form node's id, action and inner
		// XML.
		data.put("form", getRows(document, sRoot + "Forms/Form", null));
		data.put("resourceCategories", getRows(document, sRoot + "ResourceCategories/Category", new String[]{"title", "id", "parentId"}));
		// The null at position 6 makes that column the NewsItem's text rather than an attribute.
		data.put("newsItems", getRows(document, sRoot + "NewsItems/NewsItem", new String[]{"id", "title", "subtitle", "imageUrl", "imageExtension",
				"imageSize", null, "categoryId", "timestamp", "isCategory", "iconId", "iconColor", "source", "subject"}));
		data.put("resources", getRows(document, sRoot + "Resources/Resource", new String[]{"title", "description", "categoryId", "url",
				"id", "extension", "length", "timestamp", "hidden"}));
		NodeList actionIcons = document.getNodeList(sRoot + "ActionIcons");
		// The actionIcons key is absent when there is no ActionIcons element, while an empty
		// element gives an empty list.
		if (actionIcons.size() > 0)
			data.put("actionIcons", getRows(document, sRoot + "ActionIcons/ActionIcon", new String[]{"parentOrder", "id", "name", "action",
					"actionId", "imageId", "color", "order", "headerImage", "animationStyle", "animationStopCondition", "animateReset",
					"animationColor1", "animationColor2"}));
		data.put("homePageAttributes", getAttributes(document, sRoot + "HomePage", new String[]{"title", "color", "barFormat",
				"newsFormat", "backgroundColor", "textColor"}));
		data.put("submissionConfirmationAttributes", getAttributes(document, sRoot + "SubmissionConfirmation", new String[]{"supported"}));

		Vector<String[]> configValues = new Vector<String[]>();
		for (String[] row : getRows(document, sRoot + "ConfigurationValues/ConfigurationValue", new String[]{"key", "value"})) {
			// Rows missing either the key or the value are dropped, so an empty value never
			// overwrites a config entry.
			if (!StringUtils.isEmpty(row[0]) && !StringUtils.isEmpty(row[1]))
				configValues.addElement(row);
		}
		NodeList backgroundImages = document.getNodeList(sRoot + "BackgroundImages");
		// Without a BackgroundImages element the checksum is null, which parses to 0 below.
		String sChecksum = backgroundImages.size() > 0 ? backgroundImages.getNode(0).getAttribute("checksum") : null;
		List<String[]> images = getRows(document, sRoot + "BackgroundImages/BackgroundImage", new String[]{"order", "id", "url", "extension", "link", "newsId"});
		List<String[]> tickerItems = getRows(document, sRoot + "TickerItems/TickerItem", new String[]{"order", "text", "textColor", "backgroundColor"});

		// Everything is parsed; from here on the answer is applied.
		lastCountryName = document.getRootNode().getAttribute("countryName");
		if (!configValues.isEmpty())
			AndroidAirMobilityApplication.updateConfigValues(configValues, (AndroidConfigValues)m_application.getConfigValues(), context);

		// Background images are replaced only when their checksum changed.
		long lChecksum = LongUtils.tryParseLong(sChecksum, 0L);
		BackgroundImageStore backgroundImageStore = new BackgroundImageStore(context);
		// Example: stored checksum 0, answer checksum "17". The store is cleared, each image gets
		// the local name background_image_17_<id>.<extension>, and 17 is saved. A later answer
		// with 17 leaves the store alone.
		if (lChecksum != m_application.getConfigValues().getLongValue("backgroundImagesChecksum", 0L)) {
			backgroundImageStore.clear();
			for (String[] row : images) {
				backgroundImageStore.add(new BackgroundImageIndex(LongUtils.tryParseLong(row[0], 0L), row[1],
						"background_image_" + lChecksum + "_" + row[1] + "." + row[3], row[2], row[4], LongUtils.tryParseLong(row[5], 0L)));
			}
			m_application.getConfigValues().updateValue("backgroundImagesChecksum", Long.toString(lChecksum));
		}
		// Images still missing (new, or failed last time) are fetched now.
		for (BackgroundImageIndex image : backgroundImageStore.getCollection()) {
			// Downloads run one after another on the calling thread, so the refresh waits for
			// them. A download's result is not checked here.
			if (!new File(context.getFilesDir(), image.m_LocalName).exists())
				retrieveServerFile(null, image.m_Url, image.m_LocalName);
		}

		TickerItemStore tickerItemStore = new TickerItemStore(context);
		// Ticker items are always replaced in full, and an answer without any leaves the store
		// empty.
		tickerItemStore.clear();
		for (String[] row : tickerItems) {
			tickerItemStore.set(new TickerItemIndex(LongUtils.tryParseLong(row[0], 0L), row[1], row[2], row[3]));
		}

		return data;
	}

	// One row per node: the named attributes in order; a null name takes the node's text. Without
	// names a row is id, action and the inner XML.
	private static List<String[]> getRows(Document document, String sPath, String[] names) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		NodeList nodes = document.getNodeList(sPath);
		for (int i = 0; i < nodes.size(); i++) {
			Node node = nodes.getNode(i);
			if (names == null) {
				rows.add(new String[]{node.getAttribute("id"), node.getAttribute("action"), node.getInnerXML()});
				continue;
			}
			// Example: names {"key","value"} on a node with key="a" value="b" gives the row
			// {"a","b"}.
			String[] row = new String[names.length];
			for (int j = 0; j < names.length; j++) {
				row[j] = names[j] == null ? node.getCData() : node.getAttribute(names[j]);
			}
			rows.add(row);
		}
		return rows;
	}

	// The named attributes of the first node, or an empty list when there is none.
	private static List<String> getAttributes(Document document, String sPath, String[] names) throws Exception {
		List<String> values = new ArrayList<String>();
		NodeList nodes = document.getNodeList(sPath);
		if (nodes.size() > 0) {
			for (String name : names) {
				values.add(nodes.getNode(0).getAttribute(name));
			}
		}
		return values;
	}

	public static String addSubmissionParameters(AndroidAirMobilityApplication application, String sUrl) {
		// Each element is a two-item String[] of name and value, appended to the URL in vector
		// order.
		Vector parms = application.getSubmissionParameters();
		for (int i = 0; i < parms.size(); i++) {
			String[] parm = (String[])parms.elementAt(i);
			sUrl = StringUtils.addURLParameter(sUrl, parm[0], parm[1]);
		}
		return sUrl;
	}

	public static String retrieveServerString(BackgroundHandler handler, String url) throws Exception {
		return HttpUtils.getDataString(url);
	}

	/**
	 * Downloads url into files/localFilename. The bytes go to a temporary file that is renamed
	 * only when complete, so an existing file is always a whole one.
	 */
	public static boolean retrieveServerFile(BackgroundHandler handler, String url, String localFilename) {
		File dir = CustomApplication.getAppContext().getFilesDir();
		File target = new File(dir, localFilename);
		// The temporary file sits beside the target and has the target's name plus .download.
		File temp = new File(dir, localFilename + ".download");
		HttpURLConnection connection = null;
		try {
			connection = openConnection(url);
			// Any status other than 200 returns false before the temporary file is created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Copies in 8 KB chunks until read signals the end of the stream.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
				in.close();
			}
			// The old file is removed first. If the rename then fails, the method returns false.
			target.delete();
			return temp.renameTo(target);
		}
		catch (Exception e) {
			return false;
		}
		finally {
			// After a successful rename no temporary file is left, so this removes only a partial
			// download from a failed copy.
			temp.delete();
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Returns true only for a 200 answer. A timeout, a malformed URL or any other status gives
	 * false.
	 */
	public static boolean testConnectionToServer(String url) {
		HttpURLConnection connection = null;
		try {
			connection = openConnection(url);
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static HttpURLConnection openConnection(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		// With caching off, every call reaches the server.
		connection.setUseCaches(false);
		return connection;
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager)CustomApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network counts as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Writes the check-in roster of the task (chains, stores, employees as CSV) to
	 * files/event_checkin_data.csv, replacing the old one only when the answer is complete.
	 */
	public static void retrieveEventData(BackgroundHandler handler, String taskId) throws Exception {
		AndroidAirMobilityApplication application = CustomApplication.getAmApplication();
		String sUrl = StringUtils.addURLParameter(application.getServerEventUrl(), "command", "getEventData");
		sUrl = StringUtils.addURLParameter(sUrl, "taskId", taskId == null ? "" : taskId);
		String sData = retrieveServerString(handler, addSubmissionParameters(application, sUrl));
		// A null or empty answer throws before any file is written, so the previous roster stays.
		if (StringUtils.isEmpty(sData))
			throw new Exception("No event data.");

		File dir = CustomApplication.getAppContext().getFilesDir();
		File temp = new File(dir, "event_checkin_data.csv.download");
		OutputStream out = new FileOutputStream(temp);
		try {
			out.write(sData.getBytes("UTF-8"));
		}
		finally {
			out.close();
		}
		File target = new File(dir, "event_checkin_data.csv");
		target.delete();
		if (!temp.renameTo(target))
			throw new Exception("Unable to store event data.");
	}

	// Looks a typed code up on the server; the answer is the JSON text CheckInActivity reads.
	public static String retrieveEZData(String code, BackgroundHandler handler, String extra) throws Exception {
		AndroidAirMobilityApplication application = CustomApplication.getAmApplication();
		String sUrl = StringUtils.addURLParameter(application.getServerEventUrl(), "command", "lookupEz");
		// A null code is sent as empty, and surrounding spaces are trimmed from a typed code.
		sUrl = StringUtils.addURLParameter(sUrl, "code", code == null ? "" : code.trim());
		if (!StringUtils.isEmpty(extra))
			sUrl = StringUtils.addURLParameter(sUrl, "extra", extra);
		return retrieveServerString(handler, addSubmissionParameters(application, sUrl));
	}

	public static void openUrl(Context context, String url) {
		openUrl(context, false, url);
	}

	/**
	 * Opens url in whatever app views it. bNewTask starts that app in a task of its own even from
	 * an activity; outside an activity it always does. An empty url opens nothing.
	 */
	public static void openUrl(Context context, boolean bNewTask, String url) {
		if (context == null || StringUtils.isEmpty(url))
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
		// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
		// an activity, such as the application context.
		if (bNewTask || !(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			// Nothing on the device views this kind of URL.
		}
	}
}
