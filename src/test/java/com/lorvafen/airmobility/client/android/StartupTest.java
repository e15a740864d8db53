/*
 * Covers the startup screen: paging through the intro, the device GUID, the id prompt and its
 * checks, and the refresh that leads to MainActivity. Each test builds StartupActivity itself and
 * keeps it in m_activity for the helpers, and it drives the sign-in dialog through signIn. Errors
 * are read from the latest alert titled with the error string. Started activities are taken from
 * the shadow's queue by polling.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.activity.StartupActivity;
import com.lorvafen.airmobility.client.android.storage.GuidStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Start and sign in. */
public class StartupTest extends AppTestCase
{
	/**
	 * Set by each test before errorShown and nextStarted, which read it.
	 */
	private StartupActivity m_activity;
	/**
	 * The id dialog, reused across signIn calls while it stays on screen; once it closes, the
	 * latest dialog is taken instead.
	 */
	private AlertDialog m_idBox;

	private void signIn(String id) throws Exception
	{
		// Fetching a new dialog only when the saved one is gone keeps the typing in the same box
		// after an error alert has become the latest dialog.
		if(m_idBox == null || !m_idBox.isShowing())
			m_idBox = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) m_idBox.findViewById(R.id.edit_text_id)).setText(id);
		m_idBox.findViewById(R.id.id_edit_left_button).performClick();
	}

	private String errorShown() throws Exception
	{
		// Polls until an alert titled with the error string appears, because the check and the
		// refresh may answer later than the click.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals(m_activity.getString(R.string.error)));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(error).getMessage().toString();
		// Dismisses the alert and clears Robolectric's record of dialogs, so the next call waits
		// for a new alert instead of finding this one again.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowAlertDialog.reset();
		return message;
	}

	private Intent nextStarted() throws Exception
	{
		final Intent[] started = new Intent[1];
		// The one-element array lets the lambda hand out the intent it polled, since a lambda can
		// only capture effectively final variables.
		waitFor(() -> (started[0] = shadowOf(m_activity).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void introPagesThenIdPromptThenRefreshReachHome() throws Exception
	{
		m_activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// On the last intro page the skip button reads Done; two Next taps reach that page here,
		// and Previous turns the label back to Skip.
		Button skip = (Button) m_activity.findViewById(R.id.skip_button);
		assertEquals("Skip", skip.getText().toString());
		m_activity.findViewById(R.id.next_button).performClick();
		m_activity.findViewById(R.id.next_button).performClick();
		assertEquals("Done", skip.getText().toString());
		m_activity.findViewById(R.id.previous_button).performClick();
		assertEquals("Skip", skip.getText().toString());
		skip.performClick();
		// Skipping records that the whole intro need not be shown again.
		assertFalse(app().getConfigValues().getBooleanValue("showWholeIntro", true));

		// The GUID stored on the device has to match the one the app holds in memory.
		String guid = new GuidStore(m_activity).getGuid();
		assertNotNull(guid);
		assertEquals(guid, app().getGuid());

		signIn("5550100001");
		Intent home = nextStarted();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("5550100001", app().getClientIdentifier());
	}

	@Test
	public void badIdsAreRefusedAndAFailedRefreshRevertsTheId() throws Exception
	{
		// With the intro turned off, the id prompt is the first dialog shown.
		app().getConfigValues().updateValue("showWholeIntro", Boolean.FALSE);
		m_activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		signIn("");
		assertEquals(m_activity.getString(R.string.no_empty_id), errorShown());
		signIn("12345");
		assertEquals(m_activity.getString(R.string.invalid_id), errorShown());

		// A well-formed id that the server does not know is refused by the refresh, and the app's
		// client id goes back to null afterwards.
		signIn("5550199999");
		assertEquals(m_activity.getString(R.string.invalid_id), errorShown().trim());
		waitFor(() -> app().getClientIdentifier() == null);

		// With the server stopped, the refresh fails and the message contains the connection error
		// text.
		m_server.stop();
		signIn("5550100001");
		assertTrue(errorShown().contains(m_activity.getString(R.string.unable_to_connect)));
	}

	@Test
	public void passwordLoginTakesAShortId() throws Exception
	{
		app().getConfigValues().updateValue("showWholeIntro", Boolean.FALSE);
		app().getConfigValues().updateValue("passwordLogin", Boolean.TRUE);
		m_activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// In password mode the same box also holds a password field, and the short, non-numeric id
		// is accepted.
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) box.findViewById(R.id.edit_text_password)).setText("fieldpass");
		signIn("fieldrep");
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("fieldrep", app().getClientIdentifier());
		// Kept for the next start's refresh.
		assertEquals("fieldpass", app().getConfigValues().getValue("savedPassword"));
	}
}
