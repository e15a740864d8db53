/*
 * Tests two reload paths of the Route Stop form, with the server's form file edited while the form
 * is open. Choosing a new value in a reloading list and pressing Next closes the form and starts
 * ReloadFormActivity. ReloadFormActivity fetches the form again and relaunches FormActivity with
 * the values carried over. The draft saved afterwards keeps the new title, and No on a later
 * relaunched form removes it. A list's update button reloads the form from the server once the
 * next step is taken.
 */
package com.lorvafen.airmobility.client.android.records;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.activity.ReloadFormActivity;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A list that reloads the form on change, and the simple reload of a list's update command. */
public class ReloadTest extends RecordsTestCase
{
	@Test
	public void changedListRefetchesTheFormAndRelaunchesItWithItsValues() throws Exception
	{
		home();
		FormActivity form = openForm(tapForm("Route Stop"));
		// The list value is set before the server's file changes, so the refetch must bring in the
		// new group title.
		form.getForm().getFieldByKey("421_4201").setValue("r2");
		type(form, "422_4202", "Ana");
		File xml = new File(m_dataDir, "forms/42_route_stop.xml");
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8)
				.replace("title=\"Stops\"", "title=\"Harbor stops\"").getBytes(StandardCharsets.UTF_8));
		next(form);
		// Next on a changed reloading list starts ReloadFormActivity instead of moving on, and the
		// form finishes.
		Intent reloadIntent = shadowOf(form).getNextStartedActivity();
		ReloadFormActivity reload = Robolectric.buildActivity(ReloadFormActivity.class, reloadIntent).setup().get();
		assertTrue(form.isFinishing());
		// The reload screen starts the relaunched form later, so its intent is polled for.
		Intent relaunch = waitForStart(reload);
		form = openForm(relaunch);
		assertEquals("Harbor stops", textOf(form.findViewById(R.id.group_title_text)).trim());
		assertEquals("r2", form.getForm().getFieldByKey("421_4201").getValue());
		assertEquals("Ana", form.getForm().getFieldByKey("422_4202").getValue());

		leave(form, DialogInterface.BUTTON_POSITIVE);
		resumeHome();
		// Skip 1 opens the second Route Stop row, which is the draft just saved.
		form = openForm(tapForm("Route Stop", 1));
		assertEquals("Harbor stops", textOf(form.findViewById(R.id.group_title_text)).trim());
		assertEquals("Ana", form.getForm().getFieldByKey("422_4202").getValue());

		// No on leaving a relaunched form drops its draft.
		form.findViewById(R.id.form_screen_back_button).performClick();
		form.getForm().getFieldByKey("421_4201").setValue("r1");
		next(form);
		reload = Robolectric.buildActivity(ReloadFormActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
		form = openForm(waitForStart(reload));
		leave(form, DialogInterface.BUTTON_NEGATIVE);
		resumeHome();
		assertEquals(0, drafts());
	}

	@Test
	public void updateCommandReloadsTheFormFromTheServer() throws Exception
	{
		home();
		FormActivity form = openForm(tapForm("Route Stop"));
		File xml = new File(m_dataDir, "forms/42_route_stop.xml");
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8)
				.replace("title=\"Route\"", "title=\"Route for today\"").getBytes(StandardCharsets.UTF_8));
		((AndroidAirMobilityField) form.getForm().getFieldByKey("424_4204")).getView().findViewById(R.id.update_list_button).performClick();
		// After the update button the form shows the New stop group; the edited Route title
		// appears only after Next relaunches the form.
		assertEquals("New stop", textOf(form.findViewById(R.id.group_title_text)).trim());
		type(form, "425_4205", "Quay 4");
		next(form);
		form = openForm(waitForStart(form));
		assertEquals("Route for today", textOf(form.findViewById(R.id.group_title_text)).trim());
	}

	protected static Intent waitForStart(android.app.Activity activity) throws Exception
	{
		// The one-element array carries the polled intent out of the lambda.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}
}
