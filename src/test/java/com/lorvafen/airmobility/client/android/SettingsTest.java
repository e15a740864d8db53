/*
 * Covers the settings screen across three tests. The first toggles switch rows, opens the info
 * pages, saves options, flushes a queued outbox item through OutboxService, and changes the
 * account id, once accepted and once refused. The second stores a draft and abandons it, then
 * checks the About text, the Privacy web page and the Diagnostics log. The third runs the custom
 * query against a command the server answers and one it refuses. stored() reads settings back
 * through a new AndroidConfigValues. OutboxService's static running flag and lock are shared state
 * that the first test sets and clears by reflection.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.*;
import com.lorvafen.airmobility.client.android.service.OutboxService;
import com.lorvafen.airmobility.client.android.storage.IdStore;
import com.lorvafen.airmobility.client.android.storage.OutboxItem;
import com.lorvafen.airmobility.client.android.storage.OutboxStore;
import com.lorvafen.airmobility.client.android.storage.SavedRecordStore;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Settings; about, privacy and diagnostics; custom query. */
public class SettingsTest extends AppTestCase
{
	private static AndroidConfigValues stored()
	{
		// A new instance initialised from the app context, so the checks read the stored values
		// rather than the instance held by app().
		AndroidConfigValues values = new AndroidConfigValues();
		values.init(CustomApplication.getAppContext());
		return values;
	}

	@Test
	public void settingsRowsDoTheirJobs() throws Exception
	{
		// As in a fresh process, where no outbox loop ran yet.
		ReflectionHelpers.setStaticField(OutboxService.class, "running", false);
		app().getConfigValues().updateValue("manualSubmissions", "true");
		Intent intent = signedIn();
		app().getConfigValues().updateValue("DocAndGPS", "true");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = started(main, SettingsActivity.class);
		View rows = settings.findViewById(android.R.id.content);

		// A switch row's view bound again to another switch row changes neither setting.
		ListView list = listIn(rows);
		View switchRow = null;
		// Imitates ListView recycling. The Background Downloads row's view is passed as
		// convertView when binding Skip Form Review, and the rebinding must not count as a toggle.
		for(int i = 0; i < list.getAdapter().getCount(); i++)
		{
			String text = textOf(list.getAdapter().getView(i, null, list));
			if(text.contains("Background Downloads"))
				switchRow = list.getAdapter().getView(i, null, list);
			else if(switchRow != null && text.contains("Skip Form Review"))
				list.getAdapter().getView(i, switchRow, list);
		}
		// Checked after the rebinding and before any click.
		assertTrue(stored().getBooleanValue("backgroundDownloads", true));
		clickRow(rows, "Background Downloads");
		clickRow(rows, "Skip Form Review");
		clickRow(rows, "Submission Confirmations");
		// Each default passed here is the opposite of the expected value, so these pass only if
		// the clicks stored each toggle.
		assertFalse(stored().getBooleanValue("backgroundDownloads", true));
		assertTrue(stored().getBooleanValue("skipFormReview", false));
		assertTrue(stored().getBooleanValue("submissionConfirmationEnabled", false));

		clickRow(rows, "About");
		started(settings, AboutActivity.class);
		clickRow(rows, "Diagnostics");
		started(settings, DiagnosticsActivity.class);
		clickRow(rows, "Privacy");
		started(settings, PrivacyActivity.class);
		clickRow(rows, "Outbox Recovery");
		started(settings, OutboxRecoveryActivity.class);
		clickRow(rows, "GPS");
		// With no GPS events logged yet, the row's dialog reports that there is no status.
		assertEquals("No status information.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		clickRow(rows, "Options");
		Dialog options = ShadowDialog.getLatestDialog();
		((Spinner) options.findViewById(R.id.options_photo_size_spinner)).setSelection(2);
		options.findViewById(R.id.options_save_button).performClick();
		assertEquals("Large", stored().getValue("photoSize"));

		OutboxItem item = new OutboxItem();
		item.setItemName("Store Visit");
		item.setUrl(m_sServerUrl + "?command=submitFormData&deviceId=5550100001");
		item.setSubmissionXml("<?xml version=\"1.0\"?>\n<AirMobilityClientMessage><DataSubmission formId=\"12\"></DataSubmission></AirMobilityClientMessage>");
		OutboxStore outbox = new OutboxStore(settings);
		// A submission for form 12 is put straight into the outbox so the Outbox row has something
		// to send.
		outbox.addItem(item);
		clickRow(rows, "Outbox");
		// Item 0 of the Outbox dialog starts the service.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The system's part: the service the row started runs.
		Intent service = shadowOf(settings.getApplication()).getNextStartedService();
		// Other services may have been started earlier; those intents are skipped until
		// OutboxService's turns up.
		while(!service.getComponent().getClassName().equals(OutboxService.class.getName()))
			service = shadowOf(settings.getApplication()).getNextStartedService();
		// Create and one start command with flags 0 and startId 1 run the service the way the
		// system would.
		Robolectric.buildService(OutboxService.class, service).create().startCommand(0, 1);
		// An empty store means the item was sent and removed.
		waitFor(() -> outbox.size() == 0);
		// The outbox loop would go on waiting: end it.
		ReflectionHelpers.setStaticField(OutboxService.class, "running", false);
		Object lock = ReflectionHelpers.getStaticField(OutboxService.class, "lock");
		synchronized(lock)
		{
			lock.notifyAll();
		}

		clickRow(rows, "Account");
		AlertDialog idBox = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) idBox.findViewById(R.id.edit_text_id)).setText("5550100003");
		// The left button saves the new id, and the rows show it at once.
		idBox.findViewById(R.id.id_edit_left_button).performClick();
		assertTrue(listText(rows).contains("5550100003"));
		// The refresh for the new id keeps it and goes home; so does the refresh row.
		for(String row : new String[] { "Account", "Refresh" })
		{
			if(row.equals("Refresh"))
			{
				clickRow(rows, row);
				// The refresh starts 10 ms after the click.
				ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			}
			// peek waits without consuming; get then consumes the intent, so the next pass waits
			// for a new one.
			waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
			assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		// The accepted id is the one kept in IdStore.
		assertEquals("5550100003", new IdStore(settings).getId());

		// A refused id is reverted, on the account row too.
		clickRow(rows, "Account");
		AlertDialog refusedBox = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) refusedBox.findViewById(R.id.edit_text_id)).setText("5550199999");
		refusedBox.findViewById(R.id.id_edit_left_button).performClick();
		// The refusal shows an alert titled with the error string; only then are the rows checked
		// for the old id.
		waitFor(() -> settings.getString(R.string.error).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertTrue(listText(rows).contains("5550100003"));
		assertFalse(listText(rows).contains("5550199999"));
	}

	@Test
	public void aboutPrivacyAndDiagnosticsShowTheirPages() throws Exception
	{
		Intent intent = signedIn();
		Bundle draft = new Bundle();
		draft.putString("1001", "101");
		// A saved draft of form 12, "Store Visit draft", is stored before MainActivity is built,
		// so opening Store Visit offers it.
		new SavedRecordStore(CustomApplication.getAppContext()).saveFormData("12", "12", "Store Visit draft", "Saved", false, "", draft);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Opening the form again and giving up its draft is logged.
		clickRow(main.findViewById(R.id.main_layout_formcontainer), "Store Visit");
		// The negative button gives up the draft; the Diagnostics check below looks for that
		// entry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		main.findViewById(R.id.navigation_settings).performClick();
		View settings = main.findViewById(R.id.main_layout_settingscontainer);
		clickRow(settings, "About");
		String info = ((TextView) started(main, AboutActivity.class).findViewById(R.id.Version)).getText().toString();
		// The About text lists version, id, country and model on separate lines, followed by the
		// server and the description.
		assertTrue(info, info.contains("Version: " + app().getClientVersion() + "\nID: 5550100001\nCountry: United States\nModel: "));
		assertTrue(info, info.contains("Server: localhost\n\nField Forms lets you fill in forms"));
		clickRow(settings, "Privacy");
		LinearLayout page = (LinearLayout) started(main, PrivacyActivity.class).findViewById(R.id.layout_container);
		// The page's WebView is the container's last child.
		WebView web = (WebView) page.getChildAt(page.getChildCount() - 1);
		assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
		clickRow(settings, "Diagnostics");
		String log = textOf(started(main, DiagnosticsActivity.class).findViewById(android.R.id.content));
		// The log names the abandoned draft in quotes.
		assertTrue(log, log.contains(" - \"Store Visit draft\"  saved form abandoned"));
	}

	@Test
	public void customQueryShowsTheServersAnswerOrItsRefusal() throws Exception
	{
		Intent intent = signedIn();
		// The same flow runs once with a command the server answers and once with one it refuses.
		for(String command : new String[] { "getSubmittedValues", "noSuchQuery" })
		{
			app().getConfigValues().updateValue("customQueryCommand", command);
			// A new MainActivity is built on each pass, after the command has been changed.
			MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
			main.findViewById(R.id.navigation_settings).performClick();
			clickRow(main.findViewById(R.id.main_layout_settingscontainer), "Earlier submissions");
			CustomQueryActivity query = started(main, CustomQueryActivity.class);
			assertEquals("Earlier submissions", query.getTitle());
			// The server's Display answer, or the error of the request it refused.
			boolean refused = command.equals("noSuchQuery");
			// A refused request shows its error in R.id.Content; an answered one fills
			// layout_container.
			View answer = query.findViewById(refused ? R.id.Content : R.id.layout_container);
			// The query runs asynchronously, so the view is polled until it is shown and holds the
			// expected text.
			waitFor(() -> answer.isShown() && textOf(answer).contains(refused ? "FileNotFoundException" : "No earlier submissions"));
		}
	}
}
