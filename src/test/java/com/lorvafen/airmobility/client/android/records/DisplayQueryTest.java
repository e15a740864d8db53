/*
 * Seeds the server's submissions folder with one stored record for form 40. It then opens Store
 * History, types the store into its first field, and taps the query buttons of a text display and
 * an XML display. The test passes once both fields show the stored record's answer, tagged with
 * its number and form id.
 */
package com.lorvafen.airmobility.client.android.records;

import static org.junit.Assert.*;

import android.view.View;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Display fields ask the server about the store typed in, as text and as a Display document. */
public class DisplayQueryTest extends RecordsTestCase
{
	@Test
	public void displayShowsTheServersAnswerFromStoredSubmissions() throws Exception
	{
		// The leading 7 of the file name is the record number the displays are expected to show.
		Files.write(new File(workDir(), "submissions/7_earlier.xml").toPath(), ("<?xml version=\"1.0\"?><AirMobilityClientMessage><DataSubmission formId=\"40\">"
				+ "<Field templateId=\"401\" id=\"4001\"><Value>S-17</Value></Field><Field templateId=\"402\" id=\"4002\"><Value>12</Value></Field>"
				+ "</DataSubmission></AirMobilityClientMessage>").getBytes(StandardCharsets.UTF_8));
		home();
		FormActivity form = openForm(tapForm("Store History"));
		type(form, "431_4301", "S-17");
		View text = query(form, "432_4302");
		View xml = query(form, "433_4303");
		// The text display is expected to show only the second value, 12, while the XML display
		// lists both values, S-17 and 12.
		waitFor(() -> textOf(text).contains("#7 (form 40): 12") && textOf(xml).contains("#7 (form 40): S-17, 12"));
	}

	/** Taps the field's query button; returns the field's view. */
	private static View query(FormActivity form, String key)
	{
		// Looks the field up by its templateId_id key and taps the button inside the field's view.
		View v = ((AndroidAirMobilityField) form.getForm().getFieldByKey(key)).getView();
		v.findViewById(R.id.button).performClick();
		return v;
	}
}
