/*
 * Checks drafts. Leaving a filled form with Yes stores one saved record that the forms tab lists
 * under Saved Forms; the second Shelf Report row reopens it with its value, and leaving with No
 * removes it. The second test fills every kind of field in Site Audit, moves to the second group
 * and adds a photo. It then compares every field value and the current group after the form is
 * reopened.
 */
package com.lorvafen.airmobility.client.android.records;

import static org.junit.Assert.*;

import android.content.DialogInterface;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.FormActivity;
import com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField;

import org.junit.Test;

/** Leaving a filled form keeps a draft that the forms tab lists and reopens; No drops it. */
public class DraftTest extends RecordsTestCase
{
	@Test
	public void draftIsKeptListedAndReopenedWithItsValues() throws Exception
	{
		home();
		FormActivity form = openForm(tapForm("Shelf Report"));
		type(form, "401_4001", "S-9");
		// The draft exists while the form is still open, before Back is pressed.
		waitFor(() -> drafts() == 1);
		leave(form, DialogInterface.BUTTON_POSITIVE);
		resumeHome();
		String forms = listText(m_main.findViewById(R.id.main_layout_formcontainer));
		assertTrue(forms, forms.contains("Saved Forms"));

		// Skip 1 picks the second row that shows the title, which the value check below shows to
		// be the draft.
		form = openForm(tapForm("Shelf Report", 1));
		assertEquals("S-9", shownText(form, "401_4001"));
		leave(form, DialogInterface.BUTTON_NEGATIVE);
		resumeHome();
		assertEquals(0, drafts());
		assertFalse(listText(m_main.findViewById(R.id.main_layout_formcontainer)).contains("Saved Forms"));
	}

	@Test
	public void draftRestoresEveryKindOfValue() throws Exception
	{
		// Eight typed values plus the photo field make nine fields, whose values are captured by
		// index below.
		String[][] values = { { "411_4101", "North lot" }, { "412_4102", "42" }, { "413_4103", "two\nlines" },
				{ "414_4104", "fair" }, { "415_4105", "true" }, { "416_4106", "2024/05/01 09:30:00.000" },
				{ "417_4107", "s2" }, { "418_4108", "m1;m3" } };
		home();
		FormActivity form = openForm(tapForm("Site Audit"));
		for(String[] v : values)
			form.getForm().getFieldByKey(v[0]).setValue(v[1]);
		next(form);
		takePhoto(form, "419_4109");
		String[] before = new String[values.length + 1];
		for(int i = 0; i < before.length; i++)
			before[i] = form.getForm().getField(i).getValue();
		leave(form, DialogInterface.BUTTON_POSITIVE);
		resumeHome();

		form = openForm(tapForm("Site Audit", 1));
		// The draft keeps the group the form was on, which is index 1 after next.
		assertEquals(1, form.getForm().getCurrentGroupIndex());
		for(int i = 0; i < before.length; i++)
			assertEquals(form.getForm().getField(i).getPrompt(), before[i], form.getForm().getField(i).getValue());
	}

	protected static String shownText(FormActivity form, String key)
	{
		// Reads what the field's EditText shows, not the value held by the model.
		return textOf(((AndroidAirMobilityField) form.getForm().getFieldByKey(key)).getView().findViewById(R.id.edit_text)).trim();
	}
}
