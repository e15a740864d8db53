/*
 * Sends queued outbox submissions to the server from a background loop. startOutboxService and
 * processManually start or wake the service, and onStart launches one loop thread that calls
 * processOutbox repeatedly and waits on the shared static lock between passes. processOutbox goes
 * through the stored items in order and hands each one to submitData. On success it removes the
 * item, its photos and its backup files. submitData gets the request body from
 * adjustSubmissionDataPriorToSend, which splices base64 photo files into the XML through a
 * SendObject, posts it in one request or in size-limited segments, and checks the XML reply.
 */
package com.lorvafen.airmobility.client.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidConfigValues;
import com.lorvafen.airmobility.client.android.ConnectException;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.storage.DiagnosticsLogStore;
import com.lorvafen.airmobility.client.android.storage.OutboxItem;
import com.lorvafen.airmobility.client.android.storage.OutboxStatusStore;
import com.lorvafen.airmobility.client.android.storage.OutboxStore;
import com.lorvafen.airmobility.client.android.storage.PhotoStore;
import com.lorvafen.airmobility.client.android.storage.ResourceUsageStore;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.utils.DateUtils;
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
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import org.acra.ACRA;

public class OutboxService extends Service
{	
	/**
	 * Static flag set by both starters. The loop thread keeps running while it is true, and while
	 * it is true startOutboxService only wakes the thread instead of starting the service.
	 */
	private static boolean running = false;
	/**
	 * Shared monitor for loopStarted and manualPending. The loop thread waits on it between
	 * passes, and notifyAll on it cuts that wait short.
	 */
	private static final Object lock = new Object();
	/**
	 * Records that the last failure was an unreachable server, so that repeated unreachable passes
	 * log only once. The unreachable branch sets it, and the no-network and general-error branches
	 * clear it.
	 */
	private static boolean ErrorWasCannotReachServer;
	/** Guarded by lock. True while the loop thread runs. */
	private static boolean loopStarted = false;
	/** Guarded by lock. True while a manual processing request waits for the loop thread. */
	private static boolean manualPending = false;

	/**
	 * Holds the Timer made by the latest startTimer call; each call replaces it with a new one.
	 */
	private Timer m_timer;
	
	/**
	 * The first call starts the service. Later calls only wake the loop thread, which then runs a
	 * pass at once instead of after its 30 s or 2 min wait.
	 */
	public static void startOutboxService(Context context)
	{
		// If already running - wake the thread.
		if (running) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
		else {
			running = true;
			Log.d("XXX", "Starting outbox service");
			context.startService(new Intent(context, OutboxService.class));
		}
	}

	/**
	 * Asks for a pass that runs even when the manualSubmissions setting is "true". startService is
	 * called even if the service already runs, because onStart is what turns the "manual" extra
	 * into manualPending.
	 */
	public static void processManually(Context context) {
		running = true;
		Intent intent = new Intent(context, OutboxService.class);
		intent.putExtra("manual", true);
		context.startService(intent);
	}

	public void onStart(Intent intent, int startid)
	{
		Log.d("XXX", "onStart");
		super.onStart(intent, startid);
		// An onStart starts the loop thread only when none runs. Later ones wake it, and a manual
		// request makes its next pass ignore the manual-submission setting.
		synchronized (lock) {
			// manualPending is set before the loopStarted check, so the request is seen both by a
			// thread already waiting and by a thread about to be started. Checking and setting
			// loopStarted in one synchronized block keeps two quick onStart calls from both
			// creating a thread.
			if (intent != null && intent.getBooleanExtra("manual", false)) {
				manualPending = true;
			}
			if (loopStarted) {
				lock.notifyAll();
				return;
			}
			loopStarted = true;
		}
		outboxLoop();
	}
	
	/**
	 * Passes run on a new thread, so network work stays off the thread that calls onStart. Each
	 * pass reads and clears manualPending under the lock, so one manual request gives exactly one
	 * manual pass.
	 */
	private void outboxLoop() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while(running) {
						boolean manual;
						synchronized (lock) {
							manual = manualPending;
							manualPending = false;
						}
						// Passing true skips the manualSubmissions check. A true result means the
						// item list was gone through without an error, and that selects the longer
						// wait.
						boolean pendingItems = processOutbox(manual);
						try {
							synchronized (lock) {
								// Wait 2 min after a successful pass, otherwise 30 sec.
								if (running && !manualPending) {
									lock.wait(pendingItems ? 2 * 60 * 1000 : 30000);
								}
							}
						}
						catch (InterruptedException e) {
							// Interrupted - just continue through the loop.
						}
					}
				}
				finally {
					// The loop has ended; the next onStart starts a new one.
					synchronized (lock) {
						// Clearing this in finally lets onStart start a new thread even if a pass
						// threw.
						loopStarted = false;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Alternative driver: runs a pass that ignores the manualSubmissions setting, then schedules
	 * this same task again 30 s later through startTimer(false).
	 */
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			processOutbox(true);
			
			// Always reset the timer regardless of processOutbox result.
			startTimer(false);
		}
	};
	
    /**
     * The delay is 0 ms when sendNow is true and 30000 ms otherwise.
     */
    public synchronized void startTimer(boolean sendNow)
    {
    	m_timer = new Timer();
		m_timer.schedule(timerTask, sendNow ? 0 : 30 * 1000);
    }
    
    public void stopTimer()
    {
    }
    
    @Override 
    public void onDestroy()
    {
    	stopTimer();
        super.onDestroy();
    }
    
    /**
     * Returning null means clients can't bind, so the service is driven only through startService.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }
    
    /**
     * For item id "12" the name starts with "outboxbackup_12_". processOutbox deletes by that
     * prefix, and the trailing underscore keeps item "1" from matching item 12's backups.
     */
    public static String createBackupFilename(String sItemId)
    {
    	// Name of the local backup copy of an outbox item.
    	return "outboxbackup_" + sItemId + "_" + DateUtils.getDateString(new Date(), "") + "_" + DateUtils.getTimeString(new Date(), "");    	
    }
    
	/**
	 * Synchronized on the service instance, so a timer pass and a loop pass never overlap. Returns
	 * false when nothing was tried or when the first failing item stopped the pass. Returns true
	 * when every listed item was sent, and also when the id list comes back null or empty despite
	 * a non-zero size. checkServerConfig set to true skips the manualSubmissions check.
	 */
	private synchronized boolean processOutbox(boolean checkServerConfig)
	{
		Log.d("XXX", "processOutbox");
		
		// Each early false return makes the loop wait 30 s before it tries again.
		if ( AndroidServerUtils.isNetworkAvailable() == false) {
			return false;
		}

		// Make sure the client identifier has been set.
		String clientId = CustomApplication.getAmApplication().getClientIdentifier();
		if (StringUtils.isEmpty(clientId)) {
			return false;
		}
		
		// Check to see if there are any records in the outbox.
		OutboxStore outboxStore = new OutboxStore(OutboxService.this);
		int iCount = outboxStore.size();
		if (iCount == 0) {
			return false;
		}
		
		// Load configuration values before processing records.
		AndroidConfigValues configValues = new AndroidConfigValues();
		// Configuration is loaded once per pass and passed to submitData, so values sent by the
		// server can update it.
		configValues.init(OutboxService.this);
		if (!checkServerConfig) {
			String manualSubmissions = configValues.getValue("manualSubmissions");
			// Only the value "true" (trimmed, any case) blocks automatic passes; null or any other
			// value lets them run.
			if (manualSubmissions != null && manualSubmissions.trim().equalsIgnoreCase("true")) {
				return false;
			}
		}
		
		List <Integer> list = outboxStore.getItemIdList();
		if (list != null && !list.isEmpty()) {

			// Items are sent in the order getItemIdList gives. The first failure returns at once,
			// leaving that item and the ones after it in the store for the next pass.
			for (int i = 0; i < list.size(); i++) {

				OutboxItem item = outboxStore.getItem(list.get(i));
				
				OutboxStatusStore statusStore = new OutboxStatusStore(OutboxService.this);
				DiagnosticsLogStore diagnosticsLog = new DiagnosticsLogStore(OutboxService.this);
				
				try {
					// Blocks until every segment has a valid reply, and returns the submission
					// record id from the server.
					String srid = submitData(item.getUrl(), item.m_submissionId, item.getSubmissionXml(), item.getStartTime(), item.getEndTime(), clientId, configValues);
					
					// Update outbox status if submit was successful.
					OutboxService.this.getString(R.string.submit_success);
					statusStore.update("\"" + item.getItemName() + "\" SRID=" + srid, R.string.success_srid);

					// Delete old entries from resource usage log.
					ResourceUsageStore.deleteOldEntries(new Date());
					
					// Delete item and photos from outbox.
					PhotoStore photoStore = new PhotoStore(OutboxService.this);
					// Removal happens only after the server has accepted the item, so a failed
					// send keeps the item and its photos for a retry.
					outboxStore.removeItem(Integer.parseInt(item.getItemId()));
					photoStore.removePhotosForOutboxItemId(Integer.parseInt(item.getItemId()));
					
					// Delete the backup version of the item, if it exists; its name ends in the time it was written.
					for (File oFile : getFilesDir().listFiles())
						if (oFile.getName().startsWith("outboxbackup_" + item.getItemId() + "_"))
							oFile.delete();
					
					// Send broadcast to refresh outbox list if open.
					Intent intent = new Intent("com.lorvafen.airmobility.OUTBOX_UPDATED");
					// Listeners for this action can refresh a visible outbox list.
					sendBroadcast(intent);
					
				} catch (NoConnectionException e) {
					// No network available.
					Log.e("OutboxService",
							CustomApplication.getAppContext()
									.getString(
											R.string.unable_reach_server));
					// This branch logs on every attempt. Clearing the flag means a later
					// unreachable server is logged again.
					ErrorWasCannotReachServer = false;
					return false;
				} catch (CannotReachServerException e) {
					// If there is a network but the server can't be
					// reached - log the message (only the first time,
					// not on every attempt after that) - and return.
					if (ErrorWasCannotReachServer == false) {
						Log.e("OutboxService",
								CustomApplication.getAppContext()
										.getString(
												R.string.unable_reach_server));
						Log.e("URL", item.getUrl());
						StringUtils.getErrorDisplay(e);
						diagnosticsLog.update(
								"\"" + item.getItemName() + "\" ", R.string.unable_reach_server);
					}
					ErrorWasCannotReachServer = true;
					return false;
				} catch (Throwable oError) {
					// All other kinds of errors - log the error and stop processing.

					Log.e("OutboxService", "Error processing outbox record.", oError);
			        Log.e("URL", item.getUrl());
			        Log.e("XML", item.getSubmissionXml());

			        // Log error to diagnostics log and update status message.
					String errorMessage = StringUtils.getErrorDisplay(oError);
					DiagnosticsLogStore.update("\"" + item.getItemName() + "\" " + errorMessage);
					diagnosticsLog.updateStatus(errorMessage);

					ErrorWasCannotReachServer = false;
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Marker exceptions thrown by submitData, so that processOutbox can tell no network apart from
	 * an unreachable server.
	 */
	public static class NoConnectionException extends Exception { }
	public static class CannotReachServerException extends Exception { }
	
	/**
	 * Posts one outbox item and returns the submissionRecordId from the reply to the last segment.
	 * Any failure throws, so a segment is never retried inside this call. The next pass resends
	 * the whole item from segment 1 with a new SendObject.
	 */
	public String submitData(String url, String submissionId, String submissionXml, long startTime, long endTime, String clientId, AndroidConfigValues configValues) throws Exception
	{
		// Make sure server can be reached.
		String serverUrl = url.substring(0, url.indexOf('?'));
		
		if ( AndroidServerUtils.isNetworkAvailable() == false ) {
			throw new NoConnectionException();
		}
		else if (AndroidServerUtils.testConnectionToServer(serverUrl) == false) {
			throw new CannotReachServerException();
		}
		
		// An empty id is replaced by a random UUID, and every segment of this call carries that
		// same id so they can be joined.
		if (StringUtils.isEmpty(submissionId)) {
			submissionId = UUID.randomUUID().toString();
		}

		// Build the data to send from the submission XML.
		SendObject submissionData = adjustSubmissionDataPriorToSend(url, submissionXml, startTime, endTime);

		// Byte count of the whole body, including the base64 photo files.
		int totalSize = submissionData.size();
		
		String maxSubmissionBytesStr = configValues.getValue("maxSubmissionBytes");
		// -1 means no limit and is used when the setting is missing or empty; a value that is not
		// a number throws NumberFormatException.
		int maxBytesPerSubmission = -1;
		if (!StringUtils.isEmpty(maxSubmissionBytesStr)) {
			maxBytesPerSubmission = Integer.parseInt(maxSubmissionBytesStr);
		}
		
		// With a limit of 100000 bytes, a 250000-byte body is segmented, while an 80000-byte body
		// goes in one request.
		boolean useMultipleSubmissions = (maxBytesPerSubmission > 0 && totalSize > maxBytesPerSubmission);
		
        int segmentNum = 1;
        int bytesWritten = 0;

        Vector configValuesList = new Vector();
        
		String sSrid = "";
		
		// If we need to segment the submission - loop over the xml
		// until all chunks have been sent.
		while (bytesWritten < totalSize) {
			int numToWrite = (useMultipleSubmissions) ?
					Math.min(totalSize - bytesWritten, maxBytesPerSubmission) :
					totalSize - bytesWritten;
			
			String sServerUrl = url;
        	sServerUrl = StringUtils.addURLParameter(sServerUrl, "submissionId", submissionId);
        	
			if (useMultipleSubmissions) {
            	sServerUrl = StringUtils.addURLParameter(sServerUrl, "segmentNum", Integer.toString(segmentNum));
            	sServerUrl = StringUtils.addURLParameter(sServerUrl, "isComplete", (numToWrite + bytesWritten == totalSize) ? "true" : "false");
        	}
			
			// Store the url in the ACRA error report.
			ACRA.getErrorReporter().putCustomData("lastSubmitUrl", sServerUrl);	
			
	        StringBuffer buffer = new StringBuffer();

	        HttpURLConnection oConnection = null;
	    	BufferedReader oReader = null;
			try {
				URL oServerUrl = new URL(sServerUrl);
        		
				// Connect to server and setup parameters.
				oConnection = (HttpURLConnection) oServerUrl.openConnection();
				oConnection.setDoOutput(true);
				oConnection.setUseCaches(false);
				oConnection.setRequestMethod("POST");
				oConnection.setConnectTimeout(120000);
				oConnection.setReadTimeout(120000);
				oConnection.setRequestProperty("Content-Type", "text/xml");
				// numToWrite equals what writeToStream actually sends, because both take the
				// smaller of the remaining bytes and the limit.
				oConnection.setRequestProperty("Content-Length", Integer.toString(numToWrite));
				
				// Send XML.
				OutputStream oOs = oConnection.getOutputStream();
				BufferedOutputStream oBos = new BufferedOutputStream(oOs, 8192);
				
		        // writeToStream continues from SendObject's own stored position, so segments come
		        // out in order without an offset being passed here.
		        if (useMultipleSubmissions) {
		        	submissionData.writeToStream(oBos, numToWrite);
		        }
		        else {
		        	submissionData.writeAllToStream(oBos);
		        }
		        
				// The body must be complete and the stream closed before getResponseCode reads the
				// reply.
				oBos.flush();
				oBos.close();

				// Read result XML.
		        int serverResponseCode = oConnection.getResponseCode();
		        // Any status other than 200, including other 2xx codes, ends the submission.
		        if (serverResponseCode != HttpURLConnection.HTTP_OK) {
		        	throw new ConnectException("HTTP Response Code: " + Integer.toString(serverResponseCode));
		        }
		        	
		        InputStream ois = oConnection.getInputStream();
		        InputStreamReader isr = new InputStreamReader(ois);
		        oReader = new BufferedReader(isr);
				String sLine;
		        while ((sLine = oReader.readLine()) != null) {
		        	buffer.append(sLine).append("\n");
		        }
				oReader.close();
			}
			catch (Exception oException) {
				// The stack trace is stored for crash reports, and the exception is rethrown
				// unchanged so processOutbox still sees its type.
				ACRA.getErrorReporter().putCustomData("lastConnectionError", Log.getStackTraceString(oException));
				throw oException;
			}
			finally {
				// Closes the reader when the read failed before reaching the close above; closing
				// an already closed reader has no effect.
				if (oReader != null) {
					oReader.close();
				}
				
				if (oConnection != null) {
					oConnection.disconnect();  // <-- ensures the connection doesn't stay open.
				}
			}

			String response = buffer.toString();
			if (response.length() == 0) {
				throw new ConnectException(getString(R.string.zero_length_response));
			}

		    // Load XML and parse.
        	try {
				Document oDocument = new Document();
				oDocument.initialize(response);
				
				// Check ProcessingError.
				NodeList oProcessingErrorList = oDocument.getNodeList("/AirMobilityServerMessage/ProcessingError/errorMessage");
				// A ProcessingError with a non-empty errorMessage fails the whole submission with
				// the server's text.
				if (oProcessingErrorList.size() > 0) {
					Node oErrorMessageNode = oProcessingErrorList.getNode(0);
					if (oErrorMessageNode != null && StringUtils.isEmpty(oErrorMessageNode.getCData()) == false) {
						throw new Exception("Processing error: " + oErrorMessageNode.getCData().trim());
					}
				}
				
				// Check ProcessingResult.
				NodeList oProcessingResultList = oDocument.getNodeList("/AirMobilityServerMessage/ProcessingResult");
				if (oProcessingResultList.size() <= 0) {
					throw new Exception(getString(R.string.invalid_server_response));
				}
				
				// Check for submissionRecordId and message in ProcessingResult.
				Node oProcessingResultNode = oProcessingResultList.getNode(0);

				if (oProcessingResultNode == null) {
					throw new Exception(getString(R.string.invalid_server_response));
				}
				
				// Each segment's reply overwrites this value, so the id returned comes from the
				// final segment.
				sSrid = oProcessingResultNode.getAttribute("submissionRecordId");
				
				// Accepts either "Message" or "message". A reply counts as valid only when one of
				// them has non-empty text.
				Node oMessageNode = oProcessingResultNode.getFirstChildNode("Message");
				if (oMessageNode == null) {
					oMessageNode = oProcessingResultNode.getFirstChildNode("message");
				}
				
				if (oMessageNode == null || StringUtils.isEmpty(oMessageNode.getCData())) { 
					throw new Exception(getString(R.string.invalid_server_response));
				}
				
				oMessageNode.getCData().trim();
				
				// Increment the send position and the segment number.
				bytesWritten += numToWrite;
				segmentNum++;

		        // Update configuration values if they exist
		        NodeList cvNodes = oDocument.getNodeList("/AirMobilityServerMessage/ConfigurationValues/ConfigurationValue");
		        for (int i = 0; i < cvNodes.size(); i++) {
		        	Node cvNode = cvNodes.getNode(i);
			        String key = cvNode.getAttribute("key");
			        String value = cvNode.getAttribute("value");
			        
			        if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
			        	String[] keyValue = { key, value };
			        	if (!configValuesList.contains(keyValue)) {
			        		configValuesList.addElement(keyValue);
			        	}
			        }
		        }
		        if (!configValuesList.isEmpty()) {
		        	AndroidAirMobilityApplication.updateConfigValues(configValuesList, configValues, this);
		        }
			}
			catch (IllegalArgumentException oError) {
				// Parse errors reported as IllegalArgumentException become an invalid-response
				// error.
				throw new Exception(getString(R.string.invalid_server_response));
			}
		}
		
		return sSrid;
	}

	/**
	 * Builds the request body from the submission XML. Each Photo element that references a stored
	 * photo is replaced by a Photo element whose content is that photo's base64 file, and the file
	 * is read from disk only when it is written to the connection.
	 */
	public SendObject adjustSubmissionDataPriorToSend(String submissionUrl, String submissionXml, long startTime, long endTime) throws Exception
	{
		SendObject oSendObject = new SendObject(OutboxService.this);
		
		Document oDocument;
		try {
			oDocument = new Document();
			oDocument.initialize(submissionXml);
		} catch (Throwable oError) {
			throw new Exception("Error parsing submission XML:\n" + StringUtils.getErrorDisplay(oError));
		}

        // Get list of all photo records that need to be converted.
        ArrayList converts = new ArrayList();
        // Photos come from two element paths and are collected into one list. A photo that fails
        // conversion is reported through ACRA and skipped, so its original element stays in the
        // XML unchanged.
        NodeList oForm1PhotoNodes = oDocument.getNodeList("/AirMobilityClientMessage/DataSubmission/Photo");
        if (oForm1PhotoNodes != null && oForm1PhotoNodes.size() > 0) {
	        for (int i = 0; i < oForm1PhotoNodes.size(); i++) {
	        	Node oPhotoNode = oForm1PhotoNodes.getNode(i);
				try {
					addConvertedPhoto(oPhotoNode, converts);	
				} catch (Throwable oError) {
					// Report invalid photos silently and go on.
					ACRA.getErrorReporter().handleSilentException(oError);
				}
			}
        }

        NodeList oForm2PhotoNodes = oDocument.getNodeList("/AirMobilityClientMessage/DataSubmission/Field/Value/Photo");
        if (oForm2PhotoNodes != null && oForm2PhotoNodes.size() > 0) {
            for (int i = 0; i < oForm2PhotoNodes.size(); i++) {
            	Node oPhotoNode = oForm2PhotoNodes.getNode(i);
				try {
	            	addConvertedPhoto(oPhotoNode, converts);
				} catch (Throwable oError) {
					// Report invalid photos silently and go on.
					ACRA.getErrorReporter().handleSilentException(oError);
				}
            }
        }

        // With no converted photos, the whole XML goes out as a single string item.
        if (converts.isEmpty()) {
        	oSendObject.addString(submissionXml);
        }
        else {
        	// Sort the list by the photo's start position in the XML.
        	List orderedList = new ArrayList();
        	// Selection sort on start position: each round moves the entry with the smallest
        	// start. For example, starts 300, 120, 500 come out as 120, 300, 500. Ascending order
        	// is needed because the splice below walks the XML forward only once.
        	if (converts.size() > 1) {
	        	while (!converts.isEmpty()) {
	        		int iLowestOrder = -1;
	        		int iBestIndex = -1;
		        	for (int i = 0; i < converts.size(); i++) {
		        		String[] convertItem = (String[])converts.get(i);
		        		int order = Integer.parseInt(convertItem[1]);
		        		if (iLowestOrder == -1 || order < iLowestOrder) {
		        			iLowestOrder = order;
		        			iBestIndex = i;
		        		}
		        	}
	        		orderedList.add(converts.get(iBestIndex));
	        		converts.remove(iBestIndex);
	        	}
        	}
        	else {
        		orderedList = converts;
        	}
        	
        	
        	// There are conversions to do - adjust the XML.
        	/*
        	 * INPUT: <PhotoList> <Photo order="1" recordId="17"/> <Photo order="0"
        	 * recordId="18"/> <Photo order="2" recordId="19"/> </PhotoList>
        	 * 
        	 * becomes
        	 * 
        	 * OUTPUT: <PhotoList> <Photo order="1">B64</Photo> <Photo order="0">B64</Photo>
        	 * <Photo order="2">B64</Photo> </PhotoList>
        	 */
        	int photoStartPos = 0;
        	// Example: a photo element spanning positions 120 to 160 adds the XML from
        	// photoStartPos up to 119, the new opening tag, the file item and the closing tag.
        	// Copying then resumes at 161, because endPos is taken as the index of the element's
        	// last character.
        	for (int i = 0; i < orderedList.size(); i++) {
        		String[] converted = (String[]) orderedList.get(i);
        		int startPos = Integer.parseInt(converted[1]);
        		int endPos = Integer.parseInt(converted[2]);
        		
        		oSendObject.addString(submissionXml.substring(photoStartPos, startPos));
        		oSendObject.addString("<Photo order=\"" + converted[3] + "\">");
        		
        		// The file name and the base64 byte length become a file-backed SendItem.
        		String[] fileData = {converted[4], converted[5]};
        		oSendObject.addFile(fileData);
        		
        		oSendObject.addString("</Photo>");
        		
        		photoStartPos = endPos + 1;
        	}

        	// Adds the XML after the last photo.
        	oSendObject.addString(submissionXml.substring(photoStartPos));
        }

    	int iDataSubmissionPos = submissionXml.indexOf("<DataSubmission");
    	if (iDataSubmissionPos >= 0) {
			// Build the data submission tag with the offset time values
			// (the resulting string is not used).
			long currentTime = System.currentTimeMillis();
			// 15 is the length of "<DataSubmission", so the cut falls just after the tag name. The
			// offsets are the milliseconds elapsed since endTime and startTime.
			String firstHalf = submissionXml.substring(0, iDataSubmissionPos + 15);
			new StringBuffer(firstHalf)
					.append(" submissionTimeOffset=\"").append(Long.toString(currentTime - endTime))
					.append("\" startTimeOffset=\"").append(Long.toString(currentTime - startTime))
					.append(submissionXml.substring(iDataSubmissionPos + 15));
		}

        return oSendObject;
	}
	
	/**
	 * Makes sure the referenced photo exists as a base64 file and adds its six-field descriptor to
	 * the list. Throws when the record or the file is missing, and the caller then skips that
	 * photo.
	 */
	private void addConvertedPhoto(Node oPhotoNode, List listArray) throws Exception
	{
		String[] photoArray = new String[6];	// [0] = photoStoreId, [1] = startPos, [2] = endPos, [3] = order (as string), [4] = filename, [5] = size
		String recordIdStr = oPhotoNode.getAttribute("recordId");
		String orderStr = oPhotoNode.getAttribute("order");

		photoArray[0] = recordIdStr;
		photoArray[1] = Integer.toString(oPhotoNode.getNodeStartPos());
		photoArray[2] = Integer.toString(oPhotoNode.getNodeEndPos());

		PhotoStore photoStore = new PhotoStore(this);
		Object[] oPhotoRecord = photoStore.getPhoto(Integer.parseInt(recordIdStr));
		if (oPhotoRecord == null || oPhotoRecord[0] == null) {
			throw new Exception("Photo record not found for photo_id: " + recordIdStr);
		}
		
		String photoStoreFilename = (String) oPhotoRecord[0];
		if (StringUtils.isEmpty(photoStoreFilename)) {
			throw new Exception("Photo record not found for photo_id: " + recordIdStr);
		}
		
		// Only convert the file if it was NOT indicated in the record that this has been done already.
		int iLength;
		// On first use, the raw file is encoded into name + "_b64", the raw file is deleted and
		// the record is pointed at the new name. Later attempts, for example after a failed send,
		// then take the else branch and reuse the encoded file.
		if (photoStoreFilename.endsWith("_b64") == false) {
			
			String b64PhotoStoreFilename = photoStoreFilename + "_b64";		
			File oPhotoFile = getFileStreamPath(photoStoreFilename);
			if (oPhotoFile.exists() == false) {
				throw new Exception("Photo file not found: " + photoStoreFilename);
			}

			byte[] data = new byte[(int) oPhotoFile.length()];
			FileInputStream photoFis = openFileInput(photoStoreFilename);
			BufferedInputStream photoBis = new BufferedInputStream(photoFis);
			photoBis.read(data);
			// Flag 0 is Base64.DEFAULT. The length measured after encoding is the one that is
			// sent.
			byte[] b64Data = Base64.encode(data, 0);
			photoBis.close();

			// This encoded length becomes the SendItem length, so it counts toward SendObject.size
			// and Content-Length.
			iLength = b64Data.length;
			FileOutputStream b64PhotoFos = openFileOutput(b64PhotoStoreFilename, Context.MODE_PRIVATE);
			BufferedOutputStream b64PhotoBos = new BufferedOutputStream(b64PhotoFos);
			b64PhotoBos.write(b64Data);
			b64PhotoBos.flush();
			b64PhotoBos.close();
			
			oPhotoFile.delete();
			photoStore.updateFileName(Integer.parseInt(recordIdStr), b64PhotoStoreFilename);

			photoStoreFilename = b64PhotoStoreFilename;
		}
		else {
			File oB64PhotoFile = getFileStreamPath(photoStoreFilename);
			if (oB64PhotoFile.exists() == false) {
				throw new Exception("Photo file not found: " + photoStoreFilename);
			}
			iLength = (int) oB64PhotoFile.length();
		}

		// The trimmed order value goes into the rebuilt tag, and recordId is not carried into the
		// output.
		photoArray[3] = orderStr.trim();
		photoArray[4] = photoStoreFilename;
		photoArray[5] = Integer.toString(iLength);
		
		listArray.add(photoArray);
	}

}
