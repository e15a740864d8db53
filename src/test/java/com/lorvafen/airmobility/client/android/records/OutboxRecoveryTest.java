/*
 * Queues one Shelf Report while the server is down, opens Outbox Recovery from Settings, selects
 * the single listed backup and presses share. The test follows the chooser to its
 * ACTION_SEND_MULTIPLE intent. It checks that the intent carries one content URI for the backup
 * file, and that the file's XML holds the form id and the typed value.
 */
package com.lorvafen.airmobility.client.android.records;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.OutboxRecoveryActivity;
import com.lorvafen.airmobility.client.android.activity.SettingsActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The backups of the items still queued are listed, and the chosen ones shared. */
public class OutboxRecoveryTest extends RecordsTestCase
{
	@Test
	public void queuedItemsBackupIsSharedThroughTheChooser() throws Exception
	{
		home();
		// With the server stopped the item stays queued, so its backup stays on disk to be listed.
		m_server.stop();
		submitShelfReport("R-5", false);
		SettingsActivity settings = settings();
		OutboxRecoveryActivity recovery = Robolectric.buildActivity(OutboxRecoveryActivity.class,
				tapRow(settings, settings.getWindow().getDecorView(), "Outbox Recovery")).setup().get();
		ListView list = (ListView) recovery.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		assertTrue(listText(list).contains("Queued or orphaned outbox item"));
		// Selects the first row by clicking the view the adapter builds for it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		recovery.findViewById(R.id.share).performClick();

		Intent chooser = shadowOf(recovery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, files.size());
		// The shared URI names the backup file under the provider's files path, so the file is
		// shared through a content URI and not a file path.
		assertEquals("content://com.lorvafen.am.playvolleyball/files/" + backups()[0].getName(), files.get(0).toString());
		String xml = new String(Files.readAllBytes(backups()[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("formId=\"40\"") && xml.contains("<Value>R-5</Value>"));
	}
}
