/*
 * Checks the rules behind filling and moving through forms, mostly on the AirMobilityForm model
 * rather than through views: values are set with setValue, and conditions are re-evaluated with
 * updateAllFields or a tap before their effect is asserted. validate() answers with a
 * "title|message" string that is empty when the value or page passes, and the check helper joins
 * it with the prompt and the typed value.
 */
package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.activity.MainActivity;
import com.lorvafen.airmobility.client.android.ui.MultiSpinner;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.AirMobilityFormCommands;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules that filling and navigating forms rest on: conditions, validation, list rules and the submission XML. */
public class FormRulesTest extends FormTestCase
{
	@Test
	public void conditionsFollowTheValues() throws Exception
	{
		openForm(home(), "Field Check");
		AirMobilityForm form = m_activity.getForm();
		// required="yes" counts like "true"
		assertTrue(field(3).isRequired());
		assertTrue(shown(view(3).findViewById(R.id.req_mark)));
		// "Last visit code" is shown and required only after a visit
		assertFalse(shown(view(7)));
		tap(view(6).findViewById(R.id.checkbox_yes_label));
		// Answering yes by its label both shows field 7 and makes it required.
		assertTrue(shown(view(7)) && field(7).isRequired() && shown(view(7).findViewById(R.id.req_mark)));
		type(1, "Ann");
		type(3, "555");
		// Fields 1 and 3 are filled, so field 7 is the page's only failure.
		assertEquals("Required Field|\"Last visit code\" is required.", form.getGroup(0).validate());
		type(7, "V17");
		assertEquals("", form.getGroup(0).validate());
		tap(view(6).findViewById(R.id.checkbox_no_label));
		assertFalse(shown(view(7)) || field(7).isRequired());
		// Although V17 was typed, the hidden field's XML node carries an empty value.
		assertEquals("<Field templateId=\"20\" id=\"7\"><Value></Value></Field>", field(7).getFieldValueXmlNode());
		// the Follow-up page appears for a poor condition, and its field is then enforced
		assertTrue(form.getGroup(6).isHidden());
		field(16).setValue("poor");
		// The value is set on the model, so updateAllFields re-evaluates the conditions that
		// depend on field 16.
		form.updateAllFields(field(16));
		assertFalse(form.getGroup(6).isHidden());
		form.showGroup(5);
		next();
		// From page 5, next lands on 6, the page the condition just revealed.
		assertEquals(6, page());
		assertEquals("Required Field|\"What went wrong\" is required.", form.getGroup(6).validate());
	}

	@Test
	public void wrongValuesAreRefusedWithTheirMessage() throws Exception
	{
		MainActivity main = home();
		openForm(main, "Field Check");
		assertEquals("Email|ann at example||\"Email\" is not in the correct format.", check(2, "ann at example"));
		assertEquals("Email|ann@example.com|", check(2, "ann@example.com"));
		// An empty value gets the required message, not the number or range one.
		assertEquals("Cases||Required Field|\"Cases\" is required.", check(8, ""));
		assertEquals("Cases|0|\"Cases\" must be at least 1.", check(8, "0"));
		// 12.5 passes, so decimals are accepted.
		assertEquals("Cases|12.5|", check(8, "12.5"));
		assertEquals("Cases|a dozen|\"Cases\" must be a number.", check(8, "a dozen"));
		// the spinner keeps whole numbers within its bounds
		field(9).setValue("7");
		assertEquals("3", field(9).getValue());
		field(9).setValue("-2");
		// Values outside 0 to 3 are clamped to the nearer bound.
		assertEquals("0", field(9).getValue());
		// the end of the timer pair may not come before its start
		field(28).setValue("2024/05/02 10:00:00.000");
		field(29).setValue("2024/05/02 09:30:00.000");
		assertEquals("\"Left\" end time cannot be before start time.", field(29).validate());

		// a form without <Section>, checked all at once: the failing page is shown after the message
		leave();
		openForm(main, "Quick Note");
		AirMobilityForm note = m_activity.getForm();
		assertEquals("Note|Details", note.getGroup(0).getGroupTitle() + "|" + note.getGroup(1).getGroupTitle());
		// This form's fields belong to template 21, so they are fetched directly rather than
		// through field(), which reads template 20.
		type(note.getFieldByIds(21, 1), "Late delivery");
		next();
		tap(m_activity.findViewById(R.id.form_screen_back_button));
		// The check runs while page 0 is shown, though the missing Minutes is on page 1.
		note.executeCommand(AirMobilityFormCommands.FORM_COMMAND_VERIFY);
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Required Field|\"Minutes\" is required.", shadowOf(message).getMessage());
		assertEquals("Note", title());
		tap(message.getButton(DialogInterface.BUTTON_POSITIVE));
		// The page holding the failing field is shown once the message is confirmed, not before.
		assertEquals("Details", title());
	}

	@Test
	public void skipFormReviewGoesStraightToSubmit() throws Exception
	{
		app().getConfigValues().updateValue("skipFormReview", Boolean.TRUE);
		openForm(home(), "Quick Note");
		type(m_activity.getForm().getFieldByIds(21, 1), "Late delivery");
		next();
		Button next = m_activity.findViewById(R.id.form_screen_next_button);
		// With skipFormReview set, the next button on the last page reads Submit.
		assertEquals("Submit", next.getText().toString());
		type(m_activity.getForm().getFieldByIds(21, 2), "15");
		tap(next);
		assertEquals("Submit Data|Do you want to submit your saved data now?", titleAndMessage(ShadowAlertDialog.getLatestAlertDialog()));
		// The question is asked while the form stays on its last page, index 1.
		assertEquals(1, page());
	}

	@Test
	public void anUnavailableFormShowsItsMessage() throws Exception
	{
		// startForm rather than openForm, since this form never shows a page.
		startForm(home(), "Holiday Survey");
		// the launch's progress dialog comes first
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "The holiday survey opens on 1 December.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Index -1: no page was ever shown.
		assertEquals(-1, page());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// Confirming the message closes the form.
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void multiListWhittlesSubmittedValues() throws Exception
	{
		MainActivity main = home();
		openForm(main, "Quick Note");
		AirMobilityField topics = m_activity.getForm().getFieldByIds(21, 4);
		topics.setValue("stock;prices");
		// afterSubmission records the topics just set, and the reopened form offers field 4
		// without them, leaving only Staff.
		m_activity.getForm().afterSubmission();
		leave();
		openForm(main, "Quick Note");
		next();
		tap(firstOf(view(m_activity.getForm().getFieldByIds(21, 4)), MultiSpinner.class));
		assertEquals("Staff", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}

	@Test
	public void theSubmissionHoldsEachKindOfValue() throws Exception
	{
		openForm(home(), "Field Check");
		type(1, "Ann & <Lee>");
		field(6).setValue("No");
		field(10).setValue("<Value><Item type=\"Inch\" value=\"63.5\">5' 3 1/2\"</Item></Value>");
		field(11).setValue("2");
		field(16).setValue("poor");
		field(20).setValue("s1");
		field(23).setValue("b1;b2");
		field(24).setValue("d2");
		field(25).setValue("<Value><List><Item isChecked=\"true\" count=\"2\"/></List></Value>");
		field(27).setValue("2024/05/02 00:00:00.000");
		// Re-evaluates every condition before the XML is built, since the values above were set on
		// the model.
		m_activity.getForm().updateAllFields(null);
		String xml = m_activity.getForm().getSubmissionXml("sub-1");
		// Each expected piece shows one rule: text is escaped, field 7 is empty after No, the
		// untouched spinner 9 is 0, the scale's 2 of 4 steps is sent as 50, list fields carry ids
		// in listItemIds and labels as text, the second measurement entry is sent empty, and the
		// time sheet goes out as escaped text rather than nested XML.
		for(String expected : new String[] {
				"formId=\"20\"", "submissionId=\"sub-1\"",
				"<Field templateId=\"20\" id=\"1\"><Value>Ann &amp; &lt;Lee&gt;</Value></Field>",
				"<Field templateId=\"20\" id=\"6\"><Value>No</Value></Field>",
				"<Field templateId=\"20\" id=\"7\"><Value></Value></Field>",
				"<Field templateId=\"20\" id=\"9\"><Value>0</Value></Field>",
				"<Field templateId=\"20\" id=\"10\"><Value><Item type=\"Inch\" value=\"63.5\">5' 3 1/2\"</Item><Item type=\"Inch\" value=\"\"></Item></Value></Field>",
				"<Field templateId=\"20\" id=\"11\"><Value>50</Value></Field>",
				"<Field templateId=\"20\" id=\"12\"><Value>No</Value></Field>",
				"<Field templateId=\"20\" id=\"13\"><Value></Value></Field>",
				"<Field templateId=\"20\" id=\"14\"><Value></Value></Field>",
				"<Field templateId=\"20\" id=\"15\"><Value></Value></Field>",
				"<Field templateId=\"20\" id=\"16\"><Value listItemIds=\"poor\">Poor</Value></Field>",
				"<Field templateId=\"20\" id=\"20\"><Value listItemIds=\"s1\">s1</Value></Field>",
				"<Field templateId=\"20\" id=\"23\"><Value listItemIds=\"b1;b2\">Fizz;Pop</Value></Field>",
				"<Field templateId=\"20\" id=\"24\"><Value listItemIds=\"d2\">Cooler</Value></Field>",
				"<Field templateId=\"20\" id=\"25\"><Value><List><Item id=\"f1\" isChecked=\"true\" count=\"3\" scale=\"3\" resourceClicked=\"false\" >Fizz cans</Item>",
				"<Field templateId=\"20\" id=\"26\"><Value listItemIds=\"south\">south</Value></Field>",
				"<Field templateId=\"20\" id=\"27\"><Value>2024/05/02 00:00:00.000</Value></Field>",
				"<Field templateId=\"20\" id=\"30\"><Value>&lt;TimeSheet totalMinutes=&quot;0&quot;&gt;&lt;Category id=&quot;1&quot; minutes=&quot;0&quot; /&gt;",
				"<Field templateId=\"20\" id=\"31\"><Value>No</Value></Field>",
				"<Field templateId=\"20\" id=\"34\"><Value></Value></Field>",
				"<Field templateId=\"20\" id=\"35\"><Value>" })
			assertTrue(expected + "\n" + xml, xml.contains(expected));
	}

	private String check(int id, String value)
	{
		type(id, value);
		// Types the value, then joins the prompt, the value and validate()'s answer with "|";
		// ending in "|" with nothing after it means accepted.
		return field(id).getPrompt() + "|" + value + "|" + field(id).validate();
	}

	private String titleAndMessage(AlertDialog dialog)
	{
		// Joins title and message so one assertion checks both.
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}
}
