package com.lorvafen.airmobility.client.android;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.field.AndroidScaleAirMobilityField;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10: Field Check (form 20) opened from its row on the home screen; each field takes what a user gives it. */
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

	private void enterMeasurement(String feet, String inches, int sixteenths)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.feet_input)).setText(feet);
		((EditText) dialog.findViewById(R.id.inch_input)).setText(inches);
		((Spinner) dialog.findViewById(R.id.fraction_input)).setSelection(sixteenths);
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}
}
