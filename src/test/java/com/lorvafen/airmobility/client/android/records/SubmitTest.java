/*
 * Fills the Shelf Report form page by page, submits it and follows the record through the queue
 * and its backup until both are empty. It then checks the stored XML and the Diagnostics log
 * reached from Settings.
 */
package com.lorvafen.airmobility.client.android.records;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.DiagnosticsActivity;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.SettingsActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A record filled on screen goes through the outbox to the server. */
public class SubmitTest extends RecordsTestCase
{
	@Test
	public void submittedRecordArrivesAtTheServer() throws Exception
	{
		home();
		FormActivity form = openForm(tapForm("Shelf Report"));
		type(form, "401_4001", "S-17");
		type(form, "402_4002", "12");
		next(form);
		takePhoto(form, "403_4003");
		next(form);
		// The page after the photo must still show the value S-17 typed on the first page.
		assertTrue(textOf(form.findViewById(R.id.form_view_container)).contains("S-17"));
		next(form);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming must leave exactly one queued item and one backup before the started services
		// run.
		waitFor(() -> queued() == 1 && backups().length == 1);
		runStartedServices();
		// The backup goes right after the item, on the outbox's thread.
		waitFor(() -> queued() == 0 && backups().length == 0);

		List<String> stored = stored();
		assertEquals(1, stored.size());
		assertTrue(stored.get(0), stored.get(0).contains("<Value>S-17</Value>") && stored.get(0).contains("<Value>12</Value>"));
		// The photo is expected in base64 (/9j/ is how JPEG data begins in that encoding), and the
		// \s in the class allows line breaks within it.
		assertTrue(stored.get(0), stored.get(0).matches("(?s).*<Photo order=\"1\">/9j/[A-Za-z0-9+/=\\s]+</Photo>.*"));
		SettingsActivity settings = settings();
		DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class,
				tapRow(settings, settings.getWindow().getDecorView(), "Diagnostics")).setup().get();
		String log = textOf(diagnostics.findViewById(R.id.Content));
		assertTrue(log, log.contains("\"Shelf Report\" SRID=1"));
	}
}
