/*
 * Downloads queued inbox resources in the background and uploads form submissions to the server. A
 * normal start runs processInbox(false) from a Timer, while a manual start runs it once on a new
 * thread. processInbox marks each resource in the ResourceStore as downloading, fetches it and
 * records success or error. Along the way it broadcasts INBOX_UPDATED, with the shared static
 * counters serving as progress. getData first turns the submission XML into a SendObject,
 * replacing each Photo element with its Base64 file, then POSTs the result whole or in segments.
 * It parses the server's reply and applies any configuration values that reply returns.
 */
package com.lorvafen.airmobility.client.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidConfigValues;
import com.lorvafen.airmobility.client.android.ConnectException;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.storage.PhotoStore;
import com.lorvafen.airmobility.client.android.storage.ResourceStore;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.android.utils.Timer;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceIndex;
import com.lorvafen.airmobility.client.utils.StringUtils;
import com.lorvafen.airmobility.client.xml.Document;
import com.lorvafen.airmobility.client.xml.Node;
import com.lorvafen.airmobility.client.xml.NodeList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.acra.ACRA;

//-----------------------------------------------------------------------------
public class InboxService extends Service {
    //-------------------------------------------------------------------------

	public static int resourceCount = 0;
	/**
	 * These static progress counters are reset by processInbox, raised per resource handled, and
	 * finally set equal, with broadcasts sent after the changes.
	 */
	public static int downloadedResourceCount = 0;
	
    //-------------------------------------------------------------------------
    private Timer m_timer = null;

    //-------------------------------------------------------------------------
    public static void startInboxService(Context context) {
    	Log.d("XXX", "Starting inbox service");
	context.startService(new Intent(context, InboxService.class));
    }

    //-------------------------------------------------------------------------
    public static void processManually(Context context) {
	Intent service = new Intent(context, InboxService.class);
	// The manual extra makes onStart run one processInbox pass on its own thread instead of
	// (re)starting the timer.
	service.putExtra("manual", true);
	context.startService(service);
    }

    //-------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
	return null;
    }

    //-------------------------------------------------------------------------
    @Override
    public void onStart(Intent intent, int startId) {
    	Log.d("XXX", "onStart");
	super.onStart(intent, startId);

	// A null intent, such as a system restart delivers, is handled as a non-manual start.
	boolean manual = false;
	if (intent != null) {
	    manual = intent.getBooleanExtra("manual", false);
	}

	if (manual) {
	    Thread thread = new Thread() {
		@Override public void run() {
		    InboxService.this.stopSelf();

		// Manual runs pass true, but processInbox takes the same path either way; because it is
		// synchronized, it waits for any timer pass already in progress.
		InboxService.this.processInbox(true);
		}
	    };
	    thread.start();
	} else {
	    startTimer();
	}
    }

    //-------------------------------------------------------------------------
    public synchronized void startTimer() {
	if (m_timer != null) {
	    m_timer.terminate();
	}

	// Each tick calls processInbox(false). Terminating the earlier timer first keeps two timers
	// from driving the inbox at once.
	m_timer = new Timer(Timer.SECOND_UNIT, 30) {
	    @Override protected void doProcess() {
    		InboxService.this.processInbox(false);
	    }
	};
	m_timer.start();
    }

    //-------------------------------------------------------------------------
    public void stopTimer() {
	if (m_timer != null) {
	    m_timer.terminate();
	}
	// Nulling the field means a later startTimer builds a fresh timer.
	m_timer = null;
    }

    //-------------------------------------------------------------------------
    private synchronized void processInbox(boolean manual) {
    	// The counters are reset and a broadcast is sent first, so listeners see a fresh
    	// zero-of-zero state before any download starts.
    	resourceCount = 0;
    	downloadedResourceCount = 0;
    	
    	Intent intent = new Intent("com.lorvafen.airmobility.INBOX_UPDATED");
    	sendBroadcast(intent);
    	
    	Log.d("XXX", "processInbox");
    	ResourceStore inbox = new ResourceStore(this);
    	// An empty inbox ends the service at once, with no further downloads or broadcasts.
    	if (inbox.size() == 0) {
    		// nothing to do.
    		stopSelf();
    		return;
    	}

    	AndroidConfigValues configValues = new AndroidConfigValues();
    	configValues.init(this);

    	List<AirMobilityResourceIndex> resources = inbox.getResourceCollection(null);
    	if (resources != null && !resources.isEmpty()) {
    		resourceCount = resources.size();
    		for (int i = 0; i < resources.size(); i++) {
    			AirMobilityResourceIndex resource = resources.get(i);
    			if (resource != null) {
    				// This is read for each resource with a default of true, so a missing setting
    				// allows downloads.
    				Boolean backgroundDownloads = CustomApplication.getAmApplication().getConfigValues().getBooleanValue ("backgroundDownloads", true);
    				
    				// Resources whose id starts with "n" are downloaded even when background
    				// downloads are off; other resources are then only counted as handled.
    				if (resource.id.startsWith("n") || backgroundDownloads) {
    					File file = new File(CustomApplication.getAppContext().getFilesDir(), resource.local_filename);
    					// A file already on disk is skipped unless the resource is still flagged
    					// pending, in which case it is fetched again.
    					if (file.exists() && !resource.is_pending) {
    						downloadedResourceCount++;
    					} else {
    						try {
    							// The flags are saved before the download so the store shows the
    							// resource as downloading while retrieveServerFile runs.
    							resource.is_downloading = true;
    							resource.is_pending = false;
    							resource.is_error   = false;
    							inbox.set(resource, false, false, false);

    							boolean successfulDownload = AndroidServerUtils.retrieveServerFile(null, resource.url, resource.local_filename);
    							// The counter rises even after a failed download; a failure only
    							// sets is_error.
    							downloadedResourceCount++;
    					    	intent = new Intent("com.lorvafen.airmobility.INBOX_UPDATED");
    					    	sendBroadcast(intent);

    							resource.is_downloading = false;
    							resource.is_pending = false;
    							resource.is_error   = false;

    							if (!successfulDownload) {
    								resource.is_error = true;
    							}

    							inbox.set(resource, false, false, false);

    						} catch (Throwable t) {
    							// An exception leaves the resource with whatever flags were last
    							// saved, and the loop moves on to the next resource.
    							Log.e("InboxService", "Error processing inbox record.", t);
    						}
    					}
    				} else {
    					downloadedResourceCount++;
    				}
    			}
    		}

    		// The count is forced equal to the total so the final broadcast reports completion,
    		// even when null entries or exceptions left it short.
    		downloadedResourceCount = resourceCount; 
    		intent = new Intent("com.lorvafen.airmobility.INBOX_UPDATED");
    		sendBroadcast(intent);
    	}

    	// The store is checked again after the downloads, and only an empty store stops the
    	// service here.
    	if (inbox.size() == 0) {
    		stopSelf();
    	}
    }
    //-------------------------------------------------------------------------
    public String getData(String url, String data,
    		long formStartTime, long recordSubmitTime,
    		String locationString,
    		AndroidConfigValues configValues) throws Exception {
	
    	Log.d("getData", data);

	// The url must contain '?', because only the part before it is probed; without one, substring
	// throws.
	if (!(AndroidServerUtils.testConnectionToServer(url.substring(0, url.indexOf('?'))))) {
	    throw new Exception("Unable to reach server.");
	}

	SendObject sendObject = adjustSubmissionDataPriorToSend(url, data, formStartTime, recordSubmitTime);

	int length = sendObject.size();


	// A value of -1 means no limit, and any missing, zero or negative setting sends everything in
	// one request.
	int maxSubmissionBytes = -1;
	String maxSubmissionBytesString = configValues.getValue("maxSubmissionBytes");
	if (!(StringUtils.isEmpty(maxSubmissionBytesString))) {
	    maxSubmissionBytes = Integer.parseInt(maxSubmissionBytesString);
	}

	// Segmenting is used only when a positive limit is set and the payload exceeds it.
	boolean writeInSegments = true;
	if (maxSubmissionBytes <= 0) {
	    writeInSegments = false;
	} else if (length <= maxSubmissionBytes) {
	    writeInSegments = false;
	}

	Vector configPairs = new Vector();
	String result = "";

	int nextReadPos = 0;
	// Each pass sends one request. For example, a length of 2500 with a limit of 1000 sends
	// segments of 1000, 1000 and 500 bytes with segmentNum 1, 2 and 3, and isComplete is true only
	// on the third. A payload of size 0 sends nothing and returns an empty string.
	while (nextReadPos < length) {
	    int segmentSize = (length - nextReadPos);
	    if (writeInSegments) {
		if (segmentSize > maxSubmissionBytes) {
		    segmentSize = maxSubmissionBytes;
		}
	    }

	    String connectURL = url;
	    if (writeInSegments) {
		// Segment numbers start at 1 and come from the byte offset, which is a multiple of the
		// limit at the start of every segment.
		connectURL = StringUtils.addURLParameter(url, "segmentNum", Integer.toString((nextReadPos / maxSubmissionBytes) + 1));
		connectURL = StringUtils.addURLParameter(connectURL, "isComplete", (((nextReadPos + segmentSize) == length) ? "true" : "false"));
	    }

	    Exception connectException = null;

	    StringBuffer response = new StringBuffer();
	    BufferedReader reader = null;
	    HttpURLConnection connection = null;

	    // The URL is recorded for error reports before connecting, so a report shows which request
	    // was in progress.
	    ACRA.getErrorReporter().putCustomData("lastSubmitUrl", connectURL);
	    try {
		URL urlObject = new URL(connectURL);
		connection = (HttpURLConnection) urlObject.openConnection();

		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");

		// Connecting and reading each time out after 120 seconds.
		connection.setConnectTimeout(120 * 1000);
		connection.setReadTimeout(120 * 1000);

		connection.setRequestProperty("Content-Type", "text/xml");
		// Content-Length is the size of this segment only, and the write below is given the same
		// count.
		connection.setRequestProperty("Content-Length", Integer.toString(segmentSize));

		OutputStream outputStream = connection.getOutputStream();
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 8192);
		if (writeInSegments) {
		    sendObject.writeToStream(bufferedOutputStream, segmentSize);
		} else {
		    sendObject.writeAllToStream(bufferedOutputStream);
		}
		bufferedOutputStream.flush();
		bufferedOutputStream.close();

		int responseCode = connection.getResponseCode();

		// Only HTTP 200 is accepted; any other code becomes a ConnectException, which is thrown
		// after cleanup.
		if (responseCode == HttpURLConnection.HTTP_OK) {
		    InputStream inputStream = connection.getInputStream();
		    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		    reader = new BufferedReader(inputStreamReader);

		    String line;
		    while ((line = reader.readLine()) != null) {
			response.append(line);
			response.append("\n");
		    }
		    reader.close();

		} else {
		    connectException = new ConnectException("HTTP Response Code: " + Integer.toString(responseCode));
		}
	    } catch (Exception e) {
		connectException = e;
	    }
	    // Error reporting and each cleanup step are wrapped separately, so a failure in one can
	    // neither hide the original connection error nor skip the disconnect.
	    try {
		if (connectException != null) {
		    ACRA.getErrorReporter().putCustomData("lastConnectionError", Log.getStackTraceString(connectException));
		}
	    } catch (Exception e) {}

	    try {
		if (reader != null) {
		    reader.close();
		}
	    } catch (Exception e) {}	    
	    try {
		if (connection != null) {
		    connection.disconnect();
		}
	    } catch (Exception e) {}


	    if (connectException != null) {
		// This is thrown only after the reader is closed and the connection disconnected.
		throw connectException;
	    }

	    String answer = response.toString();
	    if (answer.length() == 0) {
		throw new ConnectException("Zero-length response from server.");
	    }

	    try {
		Document responseDocument = new Document();
		responseDocument.initialize(answer);

		// A non-empty errorMessage in the reply fails the whole submission, even if a result is
		// also present.
		NodeList errorList = responseDocument.getNodeList("/AirMobilityServerMessage/ProcessingError/errorMessage");
		if (errorList.size() > 0) {
		    Node errorNode = errorList.getNode(0);
		    if (errorNode != null) {
			String error = errorNode.getCData();
			if (!(StringUtils.isEmpty(error))) {
			    throw new Exception("Processing error: " + error.trim());
			}
		    }
		}

		NodeList resultList = responseDocument.getNodeList("/AirMobilityServerMessage/ProcessingResult");
		if (resultList.size() <= 0) {
		    throw new Exception("Invalid server response. No processing result.");
		}

		Node resultNode = resultList.getNode(0);

		if (resultNode == null) {
		    throw new Exception("Invalid server response. No processing result.");
		}

		// The result element is accepted as either Message or message, and its text must be
		// non-empty.
		Node resultDataNode = resultNode.getFirstChildNode("Message");
		if (resultDataNode == null) {
		    resultDataNode = resultNode.getFirstChildNode("message");
		}
		if (resultDataNode == null || StringUtils.isEmpty(resultDataNode.getCData())) {
		    throw new Exception("Invalid server response. No processing result.");
		}

		// Each segment's reply overwrites the result, so the method returns the last segment's
		// message.
		result = resultDataNode.getCData().trim();

		// No exception was thrown, so handle the response message
		nextReadPos += segmentSize;

		// Config pairs with an empty key or an empty value are skipped.
		NodeList configValuesList = responseDocument.getNodeList("/AirMobilityServerMessage/ConfigurationValues/ConfigurationValue");
		for (int i = 0; i < configValuesList.size(); i++) {
		    Node configValueNode = configValuesList.getNode(i);
		    String key   = configValueNode.getAttribute("key");
		    String value = configValueNode.getAttribute("value");

		    if (!(StringUtils.isEmpty(key)) && (!(StringUtils.isEmpty(value)))) {
			String[] pair = new String[2];
			pair[0] = key;
			pair[1] = value;
			if (!(configPairs.contains(pair))) {
			    configPairs.addElement(pair);
			}
		    }
		}

		// configPairs lives outside the loop, so each update call receives the pairs gathered from
		// every reply so far.
		if (!(configPairs.isEmpty())) {
		    AndroidAirMobilityApplication.updateConfigValues(configPairs, configValues, this);
		}
	    } catch (IllegalArgumentException ile) {
		// invalid XML?
		throw new Exception("Invalid server response.");
	    }
	}

	return result;
    }

    //-------------------------------------------------------------------------
    public SendObject adjustSubmissionDataPriorToSend(String url, String data, long formStartTime, long recordSubmitTime) throws Exception {
	// The upload is built as a SendObject in which plain-text stretches of data alternate with
	// file entries for each photo.
	SendObject sendObject = new SendObject(this);

	Document responseDocument;
	try {
	    responseDocument = new Document();
	    // Any parse failure is rethrown as a plain Exception that carries the original error's
	    // display text.
	    responseDocument.initialize(data);
	} catch (Throwable t) {
	    throw new Exception("Error parsing submission XML:\n" + StringUtils.getErrorDisplay(t));
	}

	List<String[]> updates = new ArrayList<String[]>();

	// Photos can sit directly under DataSubmission or inside a field value, and both kinds are
	// collected.
	NodeList photoList = responseDocument.getNodeList("/AirMobilityClientMessage/DataSubmission/Photo");
	if ((photoList != null) && (photoList.size() > 0)) {
	    for (int i = 0; i < photoList.size(); i++) {
		Node node = photoList.getNode(i);
		addConvertedPhoto(node, updates);
	    }
	}

	photoList = responseDocument.getNodeList("/AirMobilityClientMessage/DataSubmission/Field/Value/Photo");
	if ((photoList != null) && (photoList.size() > 0)) {
	    for (int i = 0; i < photoList.size(); i++) {
		Node node = photoList.getNode(i);
		addConvertedPhoto(node, updates);
	    }
	}

	// With no photos, the XML is sent unchanged as one string.
	if (updates.isEmpty()) {
	    sendObject.addString(data);
	} else {
	    // This is a selection sort by start position (update[1]), not by the order attribute, so
	    // the text between photos is cut in document order. For example, photos starting at 300
	    // and 120 are handled with the one at 120 first.
	    if (updates.size() > 1) {
		List<String[]> sortedUpdates = new ArrayList<String[]>();
		while (!(updates.isEmpty())) {
		    int lowestOrderIndex = -1;
		    int lowestOrder = -1;
		    for (int i = 0; i < updates.size(); i++) {
			String[] update = updates.get(i);
			int order = Integer.parseInt(update[1]);
			if ((lowestOrder == -1) || (order < lowestOrder)) {
			    lowestOrderIndex = i;
			    lowestOrder = order;
			}
		    }
		    sortedUpdates.add(updates.get(lowestOrderIndex));
		    updates.remove(lowestOrderIndex);
		}
		updates = sortedUpdates;
	    }
	    int nextStartChar = 0;
	    for (int i = 0; i < updates.size(); i++) {
		String[] update = updates.get(i);
		int recordStart = Integer.parseInt(update[1]);
		int recordEnd = Integer.parseInt(update[2]);
		String photo_order = update[3];
		String filename = update[4];
		String length = update[5];

		// The text from the previous photo's end up to this photo's start goes out as-is, and the
		// photo element is then rebuilt with only its order attribute and a file reference.
		sendObject.addString(data.substring(nextStartChar, recordStart));
		sendObject.addString("<Photo order=\"" + photo_order + "\">");
		sendObject.addFile(new String[] { filename, length });
		sendObject.addString("</Photo>");

		// The end position is treated as the index of the photo element's last character, so
		// copying resumes just after it.
		nextStartChar = recordEnd + 1;
	    }
	    sendObject.addString(data.substring(nextStartChar));
	}

	int pos = data.indexOf("<DataSubmission");
	if (pos >= 0) {
	    long totalTime = System.currentTimeMillis();
	    StringBuffer newData = new StringBuffer (data.substring(0, pos + 15));
	    newData.append(" submissionTimeOffset=\"").append(Long.toString (totalTime - recordSubmitTime)).append("\"");
	    newData.append(" startTimeOffset=\"").append(Long.toString (totalTime - formStartTime)).append("\"");
	    newData.append(data.substring(pos + 15));

	    data = newData.toString();
	}

	return sendObject;
    }

    //-------------------------------------------------------------------------
    private void addConvertedPhoto(Node photoNode, List<String[]> updates) throws Exception {
	// The update array is laid out as: 0 record id, 1 start position, 2 end position, 3 trimmed
	// order, 4 file name to send, 5 file length in bytes.
	String[] update = new String[6];

	String recordId = photoNode.getAttribute("recordId");
	String order = photoNode.getAttribute("order");

	update[0] = recordId;
	update[1] = Integer.toString(photoNode.getNodeStartPos());
	update[2] = Integer.toString(photoNode.getNodeEndPos());

	PhotoStore photoStore = new PhotoStore(this);
	// recordId must parse as an integer, and element 0 of the returned record is the stored file
	// name.
	Object[] photoRecord = photoStore.getPhoto(Integer.parseInt(recordId));
	if ((photoRecord == null) || (photoRecord[0] == null)) {
	    throw new Exception("Photo record not found for photo_id: " + recordId);
	}

	String originalFileName = (String) photoRecord[0];
	if (StringUtils.isEmpty(originalFileName)) {
	    throw new Exception("Photo record not found for photo_id: " + recordId);
	}

	String filename = originalFileName;
	int length = -1;
	// A name ending in _b64 marks a file that is already encoded, so later submissions reuse it
	// without encoding again.
	if (!(filename.endsWith("_b64"))) {
	    String newFileName = filename + "_b64";

	    File originalFile = getFileStreamPath(filename);
	    if (!(originalFile.exists())) {
		throw new Exception("Photo file not found: " + filename);
	    }
	    // The whole file is read into one buffer sized from its length before encoding.
	    byte[] inputBuffer = new byte[(int) originalFile.length()];

	    FileInputStream fileInputStream = this.openFileInput(filename);
	    BufferedInputStream bufferedInputStream = new BufferedInputStream (fileInputStream);
	    bufferedInputStream.read(inputBuffer);

	    // Base64.DEFAULT inserts line breaks, and the length is taken from the encoded bytes,
	    // since those are what go into the request.
	    byte[] newBuffer = Base64.encode(inputBuffer, Base64.DEFAULT);
	    bufferedInputStream.close();	    
	    length = newBuffer.length;

	    FileOutputStream outputStream = this.openFileOutput(newFileName, Context.MODE_PRIVATE);
	    BufferedOutputStream bos = new BufferedOutputStream(outputStream);
	    bos.write(newBuffer);
	    bos.flush();
	    bos.close();

	    // The original is deleted and the store is repointed to the _b64 file, so the photo record
	    // refers only to the encoded copy.
	    originalFile.delete();

	    photoStore.updateFileName(Integer.parseInt(recordId), newFileName);

	    filename = newFileName;
	} else {
	    File file = getFileStreamPath(filename);
	    if (!(file.exists())) {
		throw new Exception("Photo file not found: " + filename);
	    }
	    // For a file that is already encoded, the length is its size on disk.
	    length = (int) file.length();
	}

	update[3] = order.trim();
	update[4] = filename;
	update[5] = Integer.toString(length);

	updates.add(update);
    }

    //-------------------------------------------------------------------------
    @Override public void onDestroy() {
	// The inbox timer is terminated when the service is destroyed.
	stopTimer();

	super.onDestroy();
    }

    //-------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
