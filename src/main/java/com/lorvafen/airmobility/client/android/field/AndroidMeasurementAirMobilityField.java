/*
 * Shows a form field holding up to three feet-and-inches measurements, each in a clickable text
 * view that opens an entry dialog. getView builds the layout once and hides the second and third
 * rows when valuesCount is below 2 or 3. onClick opens the dialog; its OK button passes feet,
 * inches and the chosen sixteenths to updateValueForView and then asks the form to update all
 * fields. updateValueForView stores those numbers in the shared measurements array and writes
 * formatted text to the row. Because setValue and the dialog both write to the views, getView (run
 * by launchForm) has to come first, and exitForm drops the views and resets measurements and
 * labels.
 */
package com.lorvafen.airmobility.client.android.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.ui.AmControlContainer;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.MeasurementAirMobilityField;
import com.lorvafen.airmobility.client.utils.DoubleUtils;

public class AndroidMeasurementAirMobilityField 	extends MeasurementAirMobilityField
									implements 	AndroidAirMobilityField,
												View.OnClickListener
{
	/**
	 * Root container for the field, built lazily by getView and set back to null by exitForm; null
	 * means the views must be rebuilt.
	 */
	private View m_layout;
	private TextView m_label1;
	private TextView m_label2;
	private TextView m_label3;
	/**
	 * The value rows are clickable TextViews whose text is set only through updateValueForView.
	 */
	private TextView m_editText1;
	private TextView m_editText2;
	private TextView m_editText3;

	private volatile boolean m_isChanged = false;
	
	
	/******************************************************
	*
	*	Construction
	*
	******************************************************/

	public AndroidMeasurementAirMobilityField(
		long lId,
		long lFormId,
		String sFieldName,
		boolean bRequired,
		String sPrompt)
	{//ctor
		super(lId, lFormId, sFieldName, bRequired, sPrompt);
	}//ctor
	
	
	/******************************************************
	*
	*	AndroidMeasurementAirMobilityField
	*		specific (vs  Android-interface-specific) stuff
	*
	******************************************************/

	@Override
	public synchronized View getView()
	{//getView
		// Builds the views only on the first call after construction or exitForm; later calls
		// return the same container.
		if(m_layout == null)
		{//if
			AmControlContainer container = ((AndroidAirMobilityForm)m_form).createControlContainer();
			m_layout = container;
			container.setInnerView(((AndroidAirMobilityForm)m_form).getLayoutInflater(), R.layout.am_measurement);
			((TextView)m_layout.findViewById(R.id.label)).setText(Utils.configurePrompt(m_sPrompt));
			m_editText1 = (TextView)m_layout.findViewById(R.id.edit_text1);
			m_editText1.setClickable(true);
			m_editText1.setOnClickListener(this);
			m_editText2 = (TextView)m_layout.findViewById(R.id.edit_text2);
			m_editText2.setClickable(true);
			m_editText2.setOnClickListener(this);
			m_editText3 = (TextView)m_layout.findViewById(R.id.edit_text3);
			m_editText3.setClickable(true);
			m_editText3.setOnClickListener(this);
			m_label1 = (TextView)m_layout.findViewById(R.id.label1);
			m_label1.setClickable(true);
			// Tapping the first label opens the same dialog as tapping the first value row.
			m_label1.setOnClickListener(v -> onClick(m_editText1));
			m_label2 = (TextView)m_layout.findViewById(R.id.label2);
			m_label3 = (TextView)m_layout.findViewById(R.id.label3);
			// Rows are hidden from the bottom up: valuesCount 1 hides rows 2 and 3, valuesCount 2
			// hides only row 3, and 3 or more hides none.
			if (valuesCount < 3){//if
				m_label3.setVisibility(View.GONE);
				m_editText3.setVisibility(View.GONE);
			}//if
			if (valuesCount < 2) {
				m_label2.setVisibility(View.GONE);
				m_editText2.setVisibility(View.GONE);
			}
			// Only as many labels as the array provides are applied; missing entries keep the
			// layout's own text.
			if (labels != null) {
				if (labels.length >= 3) {
					m_label3.setText(labels[2]);
				}
				if (labels.length >= 2) {
					m_label2.setText(labels[1]);
				}
				if (labels.length >= 1){
					m_label1.setText(labels[0]);
				}
			}
			// With no usable first label, the label is shrunk to zero width with no margins so it
			// takes no horizontal space; zero-size params are created if the view has none.
			if (labels == null || labels.length == 0 || labels[0].isEmpty()){
				m_label1.setWidth(0);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) m_label1.getLayoutParams();
				if (params == null) {
					params = new LinearLayout.LayoutParams(0, 0);
				}
				params.setMargins(0, 0, 0, 0);
				m_label1.setLayoutParams(params);
			}
		}//if
		return m_layout;
	}//getView
	
	/**
	 * Stores feet, inches and sixteenths in the measurement slot for the given view, creating the
	 * slot if absent, then writes the formatted text to both the slot and the view. The slot is 0
	 * for m_editText1, 1 for m_editText2 and 2 for any other view.
	 */
	public void updateValueForView (TextView view, double feet, double inches, int sixteenths){
		int index = view == m_editText1 ? 0
				: view == m_editText2 ? 1: 2;
		if (measurements[index] == null){
			measurements[index] = new EnglishMeasurement();
		}
		measurements[index].feet = feet;
		measurements[index].inches = inches;
		measurements[index].sixteenths = sixteenths;
		// Sixteenths are also kept as a fraction of an inch, e.g. 8 gives 0.5.
		measurements[index].fraction = ((double)sixteenths)/16.0;
		// Zero parts are left out: feet 5, inches 0, sixteenths 0 gives only the feet part and an
		// apostrophe, and all zeros give an empty string.
		String text = "";
		if (feet != 0)
			text = DoubleUtils.toStringIntIfInt(feet) + "'";
		if (inches != 0)
			text += (text.length() > 0 ? " " : "") + DoubleUtils.toStringIntIfInt(inches);
		// The inch mark follows the inches only when there is no fraction; otherwise it follows
		// the fraction text, found by using sixteenths as an index into R.array.inch_fractions,
		// the same number the dialog's spinner position supplies.
		if (sixteenths == 0){
			if (inches != 0)
				text += "\"";
		} else {
			text += (text.length() > 0 ? " " : "");
			String[] fractions = CustomApplication.getAppContext().getResources().getStringArray(R.array.inch_fractions);
			if (fractions != null){
				text += fractions[sixteenths] + "\"";
			}
		}
		measurements[index].textValue = text;
		view.setText(text);
		view.setGravity(Gravity.TOP);
		// re-layout the containing (stacked) layout
		LinearLayout containerLayout = (LinearLayout) m_layout.findViewById(R.id.container_layout);
		containerLayout.requestLayout();
		containerLayout.forceLayout();

	}
	
	/**
	 * Opens the entry dialog for the tapped row, choosing the slot the same way as
	 * updateValueForView, and creates an empty measurement first so the dialog can be prefilled
	 * from it.
	 */
	public void onClick (final View view){
		final int index = view == m_editText1 ? 0
				: view == m_editText2 ? 1: 2;
		if (measurements[index] == null){
			measurements[index] = new EnglishMeasurement();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getContext());
		builder.setView(R.layout.am_distance_input);
		final AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.setTitle("Enter Measurement");
		
		final AndroidMeasurementAirMobilityField self = this;
		final TextView theView = (TextView) view;
		// OK parses both text inputs, treating empty or unparsable text as 0, applies them with
		// the spinner position as sixteenths, and then lets the form refresh its fields.
		alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	String feetValue = ((EditText) alert.findViewById(R.id.feet_input)).getText().toString();
		    	String inches = ((EditText) alert.findViewById(R.id.inch_input)).getText().toString();
		    	int fractionIndex = ((Spinner) alert.findViewById(R.id.fraction_input)).getSelectedItemPosition();
		    	double feet = DoubleUtils.tryParseDouble(feetValue, 0);
		    	double inchesValue = DoubleUtils.tryParseDouble(inches, 0);
				self.updateValueForView(theView, feet, inchesValue, fractionIndex);
				((AndroidAirMobilityForm)m_form).updateAllFields(AndroidMeasurementAirMobilityField.this);
		    	alert.dismiss();
		    }
		});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	alert.dismiss();
		    }
		});

		alert.show();

		// The inputs are looked up only after show(), since the dialog's content view from
		// R.layout.am_distance_input exists once it is shown.
		EditText feetInput = (EditText)alert.findViewById(R.id.feet_input);
		EditText inchInput = (EditText)alert.findViewById(R.id.inch_input);
		Spinner fractionInput = (Spinner)alert.findViewById(R.id.fraction_input);
		
		double initFeet = measurements[index].feet;
		// Zero values appear as empty inputs rather than 0, and the spinner returns to the stored
		// sixteenths.
		feetInput.setText(initFeet == 0 ? "" : DoubleUtils.toStringIntIfInt(measurements[index].feet));
		inchInput.setText(measurements[index].inches == 0 ? "" : DoubleUtils.toStringIntIfInt(measurements[index].inches));
		fractionInput.setSelection(measurements[index].sixteenths);

	}


	/**
	 * Releases every view reference so the next getView rebuilds them, and replaces measurements
	 * with three empty slots and clears labels so entries do not carry into the next launch.
	 */
	@Override
	public void exitForm()
	{//exitForm
		super.exitForm();
		m_layout = null;
		m_editText1 = null;
		m_editText2 = null;
		m_editText3 = null;
		m_label1 = null;
		m_label2 = null;
		m_label3 = null;
		measurements = new EnglishMeasurement[3];
		labels = null;
	}//exitForm
	
	/**
	 * Builds the views at once so setValue and clicks have rows to update.
	 */
	@Override
	public void launchForm()
	{//launchForm
		super.launchForm();
		getView();
	}//launchForm
	
	@Override
	public void initialize()
	{//initialize
		super.initialize();
	}//initialize
	
	
	/******************************************************
	*
	*	Value setter/getter
	*
	******************************************************/

	@Override
	public void setValue(String sValue)
	{//setValue
		// After the base class has handled the string, each non-null measurement within
		// valuesCount is pushed to its row; this expects getView to have run, because
		// updateValueForView writes to the views and the container.
		super.setValue(sValue);
		if (measurements.length > 0 && measurements[0] != null && valuesCount > 0){
			updateValueForView(m_editText1, measurements[0].feet, measurements[0].inches, measurements[0].sixteenths);
		}
		if (measurements.length > 1 && measurements[1] != null && valuesCount > 1){
			updateValueForView(m_editText2, measurements[1].feet, measurements[1].inches, measurements[1].sixteenths);
		}
		if (measurements.length > 2 && measurements[2] != null && valuesCount > 2){
			updateValueForView(m_editText3, measurements[2].feet, measurements[2].inches, measurements[2].sixteenths);
		}
	}//setValue
	
	
	
	
	
	/******************************************************
	*
	*	AndroidAirMobilityField implementation
	*
	******************************************************/

	public void saveState(Bundle state)
	{//saveState
		//not implemented
	}//saveState
	
	public void restoreState(Bundle state)
	{//restoreState
		//not implemented
	}//restoreState
}
