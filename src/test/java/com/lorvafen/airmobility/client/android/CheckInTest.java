package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.CheckInActivity;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.field.CheckInAirMobilityField;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Check-in: roster and code lookup from the server, picks, a new person, anonymous counts, view and delete. */
public class CheckInTest extends DeviceTestCase
{
	private CheckInActivity m_checkIn;

	private void click(int id)
	{
		m_checkIn.findViewById(id).performClick();
	}

	private void pick(int spinnerId, String text)
	{
		click(spinnerId);
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list), text);
	}

	private void confirm(String shown) throws Exception
	{
		waitFor(() -> !busy() && ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains(shown));
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void attendeesAreCheckedInAndHeldByTheField() throws Exception
	{
		FormActivity form = openForm("Event Check-In");
		CheckInAirMobilityField field = (CheckInAirMobilityField) form.getForm().getFieldByIds(501, 5001);
		form.findViewById(R.id.url_button).performClick();
		m_checkIn = start(form, CheckInActivity.class).get();
		waitFor(() -> !busy());

		// A code looked up on the server finds its person in the roster.
		((EditText) m_checkIn.findViewById(R.id.manual_ez_entry)).setText("40002");
		click(R.id.check_id_button);
		confirm("Raj Patel");

		// A code with no match opens the search; back at the start, the search by its button still
		// offers anonymous check-in.
		((EditText) m_checkIn.findViewById(R.id.manual_ez_entry)).setText("99999");
		click(R.id.check_id_button);
		waitFor(() -> !busy() && m_checkIn.findViewById(R.id.search_lists_panel).getVisibility() == View.VISIBLE);
		shadowOf(m_checkIn).clickMenuItem(android.R.id.home);

		// Chain, store and person picked from the roster; then a new person at that store.
		click(R.id.search_rep_button);
		assertEquals(View.VISIBLE, m_checkIn.findViewById(R.id.anonymous_checkin_button).getVisibility());
		pick(R.id.chain_list_spinner, "Northside Markets");
		pick(R.id.store_list_spinner, "Northside Elm Street");
		pick(R.id.rp_list_spinner, "Ann Lee");
		confirm("Ann Lee\nNorthside Elm Street");
		click(R.id.add_rp_button);
		((EditText) m_checkIn.findViewById(R.id.first_name_edit)).setText("Kim");
		((EditText) m_checkIn.findViewById(R.id.last_name_edit)).setText("O'Neil, Jr");
		click(R.id.add_done_button);
		confirm("Kim O'Neil, Jr");

		// Two anonymous attendees at the chosen store.
		click(R.id.anonymous_checkin_button);
		click(R.id.anonymous_plus_button);
		click(R.id.anonymous_plus_button);
		click(R.id.anonymous_plus_button);
		click(R.id.anonymous_minus_button);
		assertEquals("2", textOf(m_checkIn.findViewById(R.id.anonymous_number_view)).trim());

		// The list shows everyone; Ann Lee is deleted.
		shadowOf(m_checkIn).clickMenuItem(android.R.id.home);
		shadowOf(m_checkIn).clickMenuItem(android.R.id.home);
		click(R.id.view_list_button);
		String shown = listText(m_checkIn.findViewById(R.id.edit_entries_list));
		assertTrue(shown, shown.contains("Raj Patel") && shown.contains("Kim O'Neil, Jr") && shown.contains("2 Attendees"));
		tap((ListView) m_checkIn.findViewById(R.id.edit_entries_list), "Ann Lee");
		click(R.id.delete_item_button);

		shadowOf(m_checkIn).clickMenuItem(android.R.id.home);
		shadowOf(m_checkIn).clickMenuItem(android.R.id.home);
		assertTrue(m_checkIn.isFinishing());
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		String value = form.getForm().getSubmissionXml("s1");
		assertTrue(value, value.contains("Raj Patel") && value.contains("Kim O&apos;Neil") && !value.contains("Ann Lee"));
		assertEquals("4 Attendees", field.getReviewValue());
	}
}
