/*
 * Android date-entry field that keeps its chosen date in a Calendar, shows it in month/day/year
 * order and reports it as a year/month/day string. getView inflates a phone or tablet layout once
 * and wires its change button to a DatePickerDialog, which reports back through onDateSet.
 * setValue and setValueToCurrentDate call getView first because they write into the date text
 * view. exitForm drops the views but leaves the calendar's date in place.
 */
package com.lorvafen.airmobility.client.android.field;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.field.DateAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AndroidDateAirMobilityField extends DateAirMobilityField implements AndroidAirMobilityField, DatePickerDialog.OnDateSetListener {

	// Input output format
	private static final String OUTPUT_DATE_FORMAT = "yyyy/MM/dd";
	/**
	 * getValue formats with the output pattern and setValue parses with it, so a value read from
	 * this field can be fed back in; the display pattern is used only for the text view.
	 */
	private static final String DISPLAY_DATE_FORMAT = "MM/dd/yyyy";
	
	// Data
	private Calendar m_calendar = Calendar.getInstance();

	// GUI
	private LinearLayout m_dateLayout;
	private TextView m_labelTextView;
	private TextView m_dateTextView;
	
	// Constructor
	public AndroidDateAirMobilityField(long templateId, long id, String prompt, boolean isVisible) {
		super(templateId, id, prompt, isVisible);
	}

	/* (non-Javadoc)
	 * @see android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int, int)
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		// Configure the calendar with the date set
		m_calendar.set(Calendar.YEAR, year);
		// DatePicker reports a zero-based month, the same base Calendar.MONTH uses, so monthOfYear
		// is stored unchanged; the hour and minute keep whatever the calendar already held.
		m_calendar.set(Calendar.MONTH, monthOfYear);
		m_calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		// Get the new value and display it
		m_dateTextView.setText(new SimpleDateFormat(DISPLAY_DATE_FORMAT).format(m_calendar.getTime()));
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField#getView()
	 */
	@Override
	public synchronized View getView() {
		// The method is synchronized on the field, so two callers cannot both see a null layout
		// and inflate it twice.
		if (m_dateLayout == null) {
			Context context = ((AndroidAirMobilityForm) m_form).getContext();
			int layoutId = AndroidAirMobilityApplication.isTablet(context) ? R.layout.am_tablet_date : R.layout.am_date;
			m_dateLayout = (LinearLayout)((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(layoutId, null);
			m_labelTextView = (TextView)m_dateLayout.findViewById(R.id.label);
			// A null prompt becomes ":" and a colon is appended only when missing, so "Name" and
			// "Name:" both show as "Name:".
			String prompt = m_sPrompt == null ? "" : m_sPrompt;
			if (!prompt.endsWith(":")) {
				prompt += ":";
			}
			m_labelTextView.setText(prompt);
			m_dateTextView = (TextView)m_dateLayout.findViewById(R.id.date_text);
			Button changeButton = (Button)m_dateLayout.findViewById(R.id.change_button);
			changeButton.setOnClickListener(new View.OnClickListener() {
				// The calendar is read at click time, so the dialog opens on the date held now
				// rather than the one held when the view was built.
				@Override public void onClick(View view) {

					// Get the current year, month, and day
					int year = m_calendar.get(Calendar.YEAR);
					int monthOfYear = m_calendar.get(Calendar.MONTH);
					int dayOfMonth = m_calendar.get(Calendar.DAY_OF_MONTH);

					// Run the dialog
					Context context = ((AndroidAirMobilityForm) m_form).getContext();
					DatePickerDialog dialog = new DatePickerDialog(context, AndroidDateAirMobilityField.this, year, monthOfYear, dayOfMonth);
					dialog.show();
				}});
		}
		return m_dateLayout;
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.field.DateAirMobilityField#exitForm()
	 */
	@Override
	public void exitForm() {
		super.exitForm();
		// Only the views are dropped; m_calendar keeps its date, so getValue still returns it
		// after the form closes.
		m_dateLayout = null;
		m_labelTextView = null;
		m_dateTextView = null;
	}

	@Override
	public void launchForm() {
		super.launchForm();
		// Builds the views at launch, before any value is written into them.
		getView();
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.field.DateAirMobilityField#setValueToCurrentDate()
	 */
	@Override
	public void setValueToCurrentDate() {
		getView();
		m_calendar.setTime(new Date());
		m_dateTextView.setText(new SimpleDateFormat(DISPLAY_DATE_FORMAT).format(m_calendar.getTime()));
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.field.DateAirMobilityField#getValue()
	 */
	@Override
	public String getValue() {
		return new SimpleDateFormat(OUTPUT_DATE_FORMAT).format(m_calendar.getTime());
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.field.DateAirMobilityField#setValue(java.lang.String)
	 */
	@Override
	public void setValue(String value) {
		// Null or empty input leaves both the calendar and the display unchanged; the word
		// "currentDate" selects the present date instead of being parsed.
		if (!StringUtils.isEmpty(value)) {
			getView();
			if (value.equals("currentDate")) {
				setValueToCurrentDate();
			} else {
				try {
					// If parsing throws, setTime is never reached, so the calendar and the text
					// keep the previous date and the exception is dropped.
					m_calendar.setTime(new SimpleDateFormat(OUTPUT_DATE_FORMAT).parse(value));
					m_dateTextView.setText(new SimpleDateFormat(DISPLAY_DATE_FORMAT).format(m_calendar.getTime()));
				} catch (Exception ex) {
					// Do nothing
				}
			}
		}
	}

	/**
	 * Neither state hook writes the date to the Bundle or reads it back.
	 */
	@Override public void restoreState(Bundle savedInstanceState) {}

	@Override public void saveState(Bundle outState) {}
}
