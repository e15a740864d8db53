/*
 * Drives the app under Robolectric, tapping views and typing as a user would, through a container
 * form and a repeating sequence. Each test ends the same way: it confirms the latest alert dialog
 * and waits for queued() to reach one. It then runs the started services, waits for zero and
 * matches the first stored() entry against the expected XML.
 */
package com.lorvafen.airmobility.client.android.records;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A container form's contained forms, and a repeating sequence's iterations. */
public class SequenceTest extends RecordsTestCase
{
	@Test
	public void containedFormIsAddedAndLeftForTheHeader() throws Exception
	{
		home();
		FormActivity form = openForm(tapForm("Store Walk"));
		View page = form.findViewById(R.id.form_view_container);
		assertTrue(textOf(page).contains("Store number"));
		// Add must open the contained form's layout inside the container page, showing the
		// contained form's own Fixture name field.
		page.findViewById(R.id.add_form_button).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.contained_form_outer_layout).getVisibility());
		assertTrue(textOf(page.findViewById(R.id.contained_form_outer_layout)), textOf(page.findViewById(R.id.contained_form_outer_layout)).contains("Fixture name"));
		// With a contained form open, the screen's back button must close only that form, hiding
		// its layout and showing the add control again.
		form.findViewById(R.id.form_screen_back_button).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.contained_form_outer_layout).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.add_form_control_layout).getVisibility());

		// Verify, then the contained form's own Submit sends its record.
		page.findViewById(R.id.add_form_button).performClick();
		EditText fixture = edit(page.findViewById(R.id.contained_form_outer_layout));
		// The value is set between gaining and losing focus, as typing into the field would be.
		fixture.requestFocus();
		fixture.setText("PT-5521");
		fixture.clearFocus();
		next(form);
		next(form);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> queued() == 1);
		runStartedServices();
		waitFor(() -> queued() == 0);
		assertTrue(stored().get(0), stored().get(0).matches("(?s).*formId=\"441\".*<Value>PT-5521</Value>.*"));
	}

	@Test
	public void iterationsAreListedAndSubmitted() throws Exception
	{
		home();
		FormActivity form = openForm(tapForm("Shelf Count"));
		// Field keys are templateId_id, so 452_4502 below is the field written as templateId="452"
		// id="4502" in the expected XML.
		type(form, "451_4501", "7");
		// Each pass adds one iteration with the sequence field's add button, fills its two fields
		// on the Shelf page and calls next. After both passes the title is Aisle again.
		for(String[] shelf : new String[][] { { "Top", "4" }, { "Bottom", "9" } })
		{
			((AndroidAirMobilityField) form.getForm().getFieldByKey("452_4502")).getView().findViewById(R.id.am_rs_add_button).performClick();
			assertEquals("Shelf", textOf(form.findViewById(R.id.group_title_text)).trim());
			type(form, "453_4503", shelf[0]);
			type(form, "454_4504", shelf[1]);
			next(form);
		}
		assertEquals("Aisle", textOf(form.findViewById(R.id.group_title_text)).trim());
		((AndroidAirMobilityField) form.getForm().getFieldByKey("452_4502")).getView().findViewById(R.id.am_stacked_list_spinner).performClick();
		// The spinner's dialog lists the iterations as their values joined by a space, such as Top
		// 4.
		Dialog rows = ShadowDialog.getLatestDialog();
		String shown = listText(rows.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Top 4") && shown.contains("Bottom 9"));
		rows.dismiss();
		next(form);
		next(form);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> queued() == 1);
		runStartedServices();
		waitFor(() -> queued() == 0);
		String xml = stored().get(0);
		// The sequence field keeps an empty Value and lists both iterations in entry order, each
		// marked add. The [^>]* lets the other Iteration attributes vary.
		assertTrue(xml, xml.matches("(?s).*<Field templateId=\"452\" id=\"4502\"><Value></Value><RepeatingSequence>"
				+ "<Iteration action=\"add\" [^>]*><Field templateId=\"453\" id=\"4503\"><Value>Top</Value></Field><Field templateId=\"454\" id=\"4504\"><Value>4</Value></Field></Iteration>"
				+ "<Iteration action=\"add\" [^>]*><Field templateId=\"453\" id=\"4503\"><Value>Bottom</Value>.*</RepeatingSequence></Field>.*"));
	}
}
