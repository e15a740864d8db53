/*
 * Exercises OutboxService against StandInServer, which stores each accepted submission as a
 * numbered file. The tests queue Shelf Reports through the form. They start the service either by
 * running the starts the app requested or by calling startOutboxService. They then read the queue
 * size, the diagnostics log, the stored files and the backups to check order, retries, segmented
 * uploads, applied configuration and manual mode.
 */
package com.lorvafen.airmobility.client.android.records;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lorvafen.airmobility.client.android.AndroidConfigValues;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.SettingsActivity;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.DiagnosticsLogStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

/** The outbox's rules: order and retry, segments, the server's answer, manual submissions. */
public class OutboxTest extends RecordsTestCase
{
	@Test
	public void unreachableServerKeepsItemsQueuedInOrderForTheNextPass() throws Exception
	{
		home();
		// The port is kept so that a new server can be started later at the same address.
		int port = m_server.getPort();
		m_server.stop();
		submitShelfReport("A-1", false);
		submitShelfReport("A-2", false);
		runStartedServices();
		waitFor(() -> new DiagnosticsLogStore(CustomApplication.getAppContext()).getDisplay().contains("could not reach the server"));
		assertEquals(2, queued());
		Thread.sleep(1100);
		// Started again on the old port with the same data and work folders, so the queued items
		// reach the URL the app already holds.
		m_server = StandInServer.start(port, m_dataDir, workDir());
		OutboxService.startOutboxService(CustomApplication.getAppContext());
		waitFor(() -> queued() == 0);
		List<String> stored = stored();
		// Stored files are sorted by their leading number, so A-1 coming before A-2 shows that the
		// queue kept its order.
		assertTrue(stored.get(0).contains("A-1") && stored.get(1).contains("A-2"));
		// No backups remain once every item has been delivered.
		assertEquals(0, backups().length);
	}

	@Test
	public void answersConfigurationIsAppliedAndLargeRecordsGoInSegments() throws Exception
	{
		File content = new File(m_dataDir, "content.xml");
		// Edits the server's content so that its answer sets maxSubmissionBytes to 300 in place of
		// the lastServerAnswer entry, while the app starts at 100000.
		Files.write(content.toPath(), new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8)
				.replace("key=\"lastServerAnswer\" value=\"submission received\"", "key=\"maxSubmissionBytes\" value=\"300\"").getBytes(StandardCharsets.UTF_8));
		app().getConfigValues().updateValue("maxSubmissionBytes", "100000");
		home();
		submitShelfReport("B-1", false);
		submitShelfReport("B-2", true);
		// The photo is the only .jpg in the files folder. Its MIME Base64 is compared with all
		// whitespace removed, because line breaks may differ.
		String photo = Base64.getMimeEncoder().encodeToString(Files.readAllBytes(
				RuntimeEnvironment.getApplication().getFilesDir().listFiles((d, n) -> n.endsWith(".jpg"))[0].toPath()));
		runStartedServices();
		waitFor(() -> queued() == 0);
		// A fresh AndroidConfigValues reads the persisted settings, which shows the value was
		// saved and not only changed in memory.
		AndroidConfigValues config = new AndroidConfigValues();
		config.init(CustomApplication.getAppContext());
		assertEquals("300", config.getValue("maxSubmissionBytes"));
		assertEquals("300", app().getConfigValues().getValue("maxSubmissionBytes"));
		List<String> stored = stored();
		assertEquals(2, stored.size());
		// The second record is over 900 characters, three times the 300-byte limit, yet it is
		// stored as one complete message with the photo's Base64 whole.
		assertTrue(stored.get(1).length() > 3 * 300);
		assertTrue(stored.get(1), stored.get(1).contains("B-2") && stored.get(1).replaceAll("\\s", "").contains(photo.replaceAll("\\s", ""))
				&& stored.get(1).endsWith("</AirMobilityClientMessage>"));
	}

	@Test
	public void processingErrorFailsTheItemUntilTheServerAcceptsIt() throws Exception
	{
		home();
		submitShelfReport("C-1", false);
		File content = new File(m_dataDir, "content.xml");
		byte[] users = Files.readAllBytes(content.toPath());
		// Replacing the signed-in id in the server's content makes the server answer with an
		// unrecognized id error.
		Files.write(content.toPath(), new String(users, StandardCharsets.UTF_8).replace("5550100001", "5550100009").getBytes(StandardCharsets.UTF_8));
		runStartedServices();
		waitFor(() -> new DiagnosticsLogStore(CustomApplication.getAppContext()).getDisplay().contains("Processing error: Unrecognized id"));
		// A processing error leaves the item queued instead of dropping it.
		assertEquals(1, queued());
		// Writing the original bytes back lets the next pass succeed.
		Files.write(content.toPath(), users);
		OutboxService.startOutboxService(CustomApplication.getAppContext());
		waitFor(() -> queued() == 0);
		assertTrue(stored().get(0).contains("C-1"));
	}

	@Test
	public void manualSubmissionsWaitForSubmitNow() throws Exception
	{
		app().getConfigValues().updateValue("manualSubmissions", Boolean.TRUE);
		home();
		submitShelfReport("D-1", false);
		runStartedServices();
		// A fixed pause, since the test checks that nothing changes; the item must still be queued
		// afterwards.
		Thread.sleep(300);
		assertEquals(1, queued());
		SettingsActivity settings = settings();
		tapRow(settings, settings.getWindow().getDecorView(), "Outbox");
		// The first item of the Outbox dialog submits the queue now.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		runStartedServices();
		waitFor(() -> queued() == 0);
		assertTrue(stored().get(0).contains("D-1"));
		// A later start, as an alert or usage record makes, leaves the next record waiting.
		submitShelfReport("D-2", false);
		// A plain service start, not Submit Now, so the new record stays queued in manual mode.
		OutboxService.startOutboxService(CustomApplication.getAppContext());
		Thread.sleep(300);
		assertEquals(1, queued());
	}
}
