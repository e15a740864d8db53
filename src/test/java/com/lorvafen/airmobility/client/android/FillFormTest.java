package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.field.AndroidScaleAirMobilityField;
import com.lorvafen.airmobility.client.android.ui.MultiSpinner;
import com.lorvafen.airmobility.client.android.ui.SingleSelectSpinner;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Field Check (form 20) opened from its row on the home screen; each field takes what a user gives it. */
public class FillFormTest extends FormTestCase
{
	@Test
	public void typedAndTappedFieldsHoldTheirValues() throws Exception
	{
		openForm(home(), "Field Check");
		type(1, "Ann Lee of Northside Markets");
		assertEquals("Ann Lee of Northside", field(1).getValue());
		type(2, "ann@example.com");
		type(3, "555 0100");
		type(4, "Shelf was  \n full ");
		assertEquals("Shelf was  \n full", field(4).getValue());
		type(5, "Back door locked");
		assertEquals("555 0100|ann@example.com|Back door locked", field(3).getValue() + "|" + field(2).getValue() + "|" + field(5).getValue());
		// Yes/No: one of Yes, No and N/A at a time
		tap(view(6).findViewById(R.id.checkbox_no_label));
		tap(view(6).findViewById(R.id.checkbox_yes));
		assertEquals("Yes", field(6).getValue());
		assertFalse(((CheckBox) view(6).findViewById(R.id.checkbox_no)).isChecked());

		next();
		type(8, "12");
		assertEquals("12", field(8).getValue());
		// the +/- spinner steps by one within 0..3
		TextView crates = view(9).findViewById(R.id.ns_text);
		tap(view(9).findViewById(R.id.ns_minus_button));
		assertEquals("0", crates.getText().toString());
		for(int i = 0; i < 5; i++)
			tap(view(9).findViewById(R.id.ns_plus_button));
		assertEquals("3", field(9).getValue());
		// measurement: the feet/inch dialog, from the entry and from its label
		tap(view(10).findViewById(R.id.edit_text1));
		enterMeasurement("5", "3", 8);
		tap(view(10).findViewById(R.id.label1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("5", ((EditText) dialog.findViewById(R.id.feet_input)).getText().toString());
		enterMeasurement("", "30", 0);
		tap(view(10).findViewById(R.id.edit_text2));
		enterMeasurement("2", "", 0);
		assertEquals("W 30\", H 2'", field(10).getValue());
		assertEquals("W", ((TextView) view(10).findViewById(R.id.label1)).getText().toString());
		// scale: five steps shown as a percentage
		SeekBar slider = view(11).findViewById(R.id.slider);
		slider.setProgress(3);
		((AndroidScaleAirMobilityField) field(11)).onProgressChanged(slider, 3, true);
		assertEquals("75%", ((TextView) view(11).findViewById(R.id.percentage_text)).getText().toString());
		assertEquals("75%", field(11).getReviewValue());
		tap(view(12).findViewById(R.id.checkbox_yes));
		assertEquals("Yes", field(12).getValue());
		// display, vertical display and grid show their content
		assertTrue(textOf(view(13)).contains("Count every case on the shelf."));
		assertEquals("Aisle\n4\n\nBay\n2", ((TextView) view(14).findViewById(R.id.display_message)).getText().toString().trim());
		String grid = textOf(firstOf(view(15), TableLayout.class));
		assertTrue(grid, grid.contains("Item\nQty\nCola\n12\n1 line"));
	}

	@Test
	public void listFieldsOfferTheirChoices() throws Exception
	{
		openForm(home(), "Field Check");
		next();
		next();
		// List: the searchable single-select dialog
		tap(firstOf(view(16), SingleSelectSpinner.class));
		Dialog search = ShadowDialog.getLatestDialog();
		ListView choices = search.findViewById(R.id.list);
		tap(search.findViewById(R.id.magnify));
		((EditText) search.findViewById(R.id.search_text)).setText("OO");
		waitFor(() -> choices.getAdapter().getCount() == 2);
		assertEquals("Good\nPoor\n", listText(choices));
		choices.performItemClick(null, 1, 1);
		assertEquals("poor", field(16).getValue());
		assertEquals("Poor", ((TextView) firstOf(view(16), SingleSelectSpinner.class)).getText().toString());
		assertTrue(textOf(view(17)).contains("Call the store manager."));
		// Menu: an item's action opens its link
		tap(firstOf(view(18), SingleSelectSpinner.class));
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertEquals(m_sServerUrl + "/files/guide.txt", shadowOf(m_activity).getNextStartedActivity().getDataString());
		assertEquals("", field(18).getValue());
		// single-choice list: the show-on item appears for "poor", the incremental search narrows it
		ListView shelves = view(20).findViewById(R.id.non_scroll_list_view);
		waitFor(() -> shelves.getAdapter().getCount() == 3);
		((EditText) view(20).findViewById(R.id.inc_search_text)).setText("b");
		waitFor(() -> shelves.getAdapter().getCount() == 1);
		shelves.performItemClick(null, 0, 0);
		assertEquals("s3", field(20).getValue());
		tap(view(20).findViewById(R.id.item_info_check));
		assertEquals("s3", field(20).getFieldInfo());
		// action list: a row opens its link
		ListView tasks = view(21).findViewById(R.id.non_scroll_list_view);
		waitFor(() -> tasks.getAdapter() != null);
		tasks.performItemClick(null, 1, 1);
		assertEquals(m_sServerUrl + "/files/cooler.txt", shadowOf(m_activity).getNextStartedActivity().getDataString());
		// form list: a row opens its form
		ListView forms = view(22).findViewById(R.id.non_scroll_list_view);
		assertEquals("Store Visit Form Expense Note Form", listText(forms).trim().replaceAll("\\s+", " "));
		forms.performItemClick(null, 1, 1);
		assertEquals("form://launch/15", shadowOf(m_activity).getNextStartedActivity().getDataString());

		// spinner list: its choice set follows the condition when the page is entered again
		next();
		tap(m_activity.findViewById(R.id.form_screen_back_button));
		tap(firstOf(view(19), SingleSelectSpinner.class));
		ListView aisles = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertEquals("Back room\n", listText(aisles));
		aisles.performItemClick(null, 0, 0);
		assertEquals("a9", field(19).getValue());
		next();

		// multi-list: the multi-select dialog, where "None" excludes the others
		tap(firstOf(view(23), MultiSpinner.class));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, 0, 0);
		dialog.getListView().performItemClick(null, 1, 1);
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("b1;b2", field(23).getValue());
		tap(firstOf(view(23), MultiSpinner.class));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, 2, 2);
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("b0", field(23).getValue());
		// Back drops the checks made in the dialog
		tap(firstOf(view(23), MultiSpinner.class));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("b0", field(23).getValue());
		// icon grid: a tap selects an icon
		RecyclerView icons = (RecyclerView) firstOf(view(24), RecyclerView.class);
		waitFor(() -> icons.getChildCount() == 2);
		tap(icons.getChildAt(1).findViewById(R.id.action_icon));
		assertEquals("Cooler", field(24).getValue());
		// complex list: check box, count, scale and resource of each row
		ListView facings = (ListView) firstOf(view(25), ListView.class);
		View row = facings.getAdapter().getView(0, null, facings);
		tap(firstOf(row, CheckBox.class));
		tap(labelled(row, "+"));
		tap(labelled(row, "+"));
		SeekBar scale = (SeekBar) firstOf(row, SeekBar.class);
		shadowOf(scale).getOnSeekBarChangeListener().onProgressChanged(scale, 4, true);
		tap(labelled(row, "View File"));
		waitFor(() -> shadowOf(m_activity).getNextStartedActivity() != null);
		assertEquals("<Value><List><Item id=\"f1\" isChecked=\"true\" count=\"3\" scale=\"5\" resourceClicked=\"true\" >Fizz cans</Item>"
				+ "<Item id=\"f2\" isChecked=\"false\" count=\"0\" resourceClicked=\"false\" >Pop bottles</Item></List></Value>", field(25).getValue());
		assertEquals("south", field(26).getValue());
	}

	@Test
	public void timeAndLinkFieldsWork() throws Exception
	{
		openForm(home(), "Field Check");
		for(int i = 0; i < 4; i++)
			next();
		// date: the image starts it today, the picker changes the day
		tap(view(27).findViewById(R.id.am_datetime_timer_image));
		tap(view(27).findViewById(R.id.am_datetime_date_text));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2024, 4, 2);
		tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("05/02/2024", ((TextView) view(27).findViewById(R.id.am_datetime_date_text)).getText().toString());
		assertTrue(field(27).getValue(), field(27).getValue().startsWith("2024/05/02 "));
		assertFalse(shown(view(27).findViewById(R.id.am_datetime_time_text)));
		// the timer pair: start and end times give the elapsed time
		setTime(28, 9, 0);
		setTime(29, 10, 30);
		assertTrue(field(29).getReviewValue(), field(29).getReviewValue().matches("\\S+ 10:30:00\\.\\d+\nElapsed Time 1h 30m"));
		// time sheet: the total follows the spinners
		((Spinner) view(30).findViewById(2000)).setSelection(3);
		((Spinner) view(30).findViewById(2001)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Total Hours: 2:00", ((TextView) view(30).findViewById(R.id.display_text)).getText().toString());
		assertEquals("<TimeSheet totalMinutes=\"120\"><Category id=\"1\" minutes=\"90\" /><Category id=\"2\" minutes=\"30\" /></TimeSheet>", field(30).getValue());

		next();
		// link: opens in the browser, and the field records the tap
		assertEquals("No", field(31).getValue());
		tap(view(31).findViewById(R.id.url_button));
		assertEquals(m_sServerUrl + "/files/guide.txt", shadowOf(m_activity).getNextStartedActivity().getDataString());
		assertEquals("Yes", field(31).getValue());
		// uploaded resource: listed by its title, fetched and opened in a viewer
		assertEquals("Visit guide", ((TextView) view(32).findViewById(R.id.Title)).getText().toString());
		tap(view(32).findViewById(R.id.control_layout));
		final Intent[] viewer = new Intent[1];
		waitFor(() -> (viewer[0] = shadowOf(m_activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
		assertEquals("text/plain", viewer[0].getType());
		// local file: opened from the app's folder on the storage card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File prices = new File(Environment.getExternalStorageDirectory(), "airmobility/prices.txt");
		prices.getParentFile().mkdirs();
		prices.createNewFile();
		tap(view(33).findViewById(R.id.url_button));
		Intent local = shadowOf(m_activity).getNextStartedActivity();
		assertEquals("content://" + m_activity.getPackageName(), local.getData().getScheme() + "://" + local.getData().getAuthority());
		assertTrue((local.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertNotNull(m_activity.getContentResolver().openInputStream(local.getData()));
	}

	private void setTime(int id, int hour, int minute)
	{
		tap(view(id).findViewById(R.id.am_datetime_timer_image));
		tap(view(id).findViewById(R.id.am_datetime_time_text));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** The view under v that shows text. */
	private static View labelled(View v, String text)
	{
		if(v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			View found = labelled(((ViewGroup) v).getChildAt(i), text);
			if(found != null)
				return found;
		}
		return null;
	}

	private void enterMeasurement(String feet, String inches, int sixteenths)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.feet_input)).setText(feet);
		((EditText) dialog.findViewById(R.id.inch_input)).setText(inches);
		((Spinner) dialog.findViewById(R.id.fraction_input)).setSelection(sixteenths);
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}
}
