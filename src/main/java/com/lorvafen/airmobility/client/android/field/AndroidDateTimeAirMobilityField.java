/*
 * Android date-and-time field whose value lives in the inherited m_calendar, which stays null,
 * with both texts hidden, until the user taps the trigger image. getView builds the container once
 * and makes that image start the calendar at the current moment. Unless the field is read-only, it
 * also makes the date and time texts open DatePickerDialog and TimePickerDialog with this object
 * as listener. updateDisplay writes the calendar into both texts and sets their visibility, and
 * exitForm drops the views and the calendar together.
 */
package com.lorvafen.airmobility.client.android.field;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.field.DateTimeAirMobilityField;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AndroidDateTimeAirMobilityField extends DateTimeAirMobilityField implements AndroidAirMobilityField, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	// GUI
	protected View m_layout;
	protected TextView m_displayDateView;
	protected TextView m_displayTimeView;

	public AndroidDateTimeAirMobilityField(long templateId, long fieldId, String prompt, boolean isVisible, boolean showTime) {
		super(templateId, fieldId, prompt, isVisible, showTime);
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.android.field.AndroidAirMobilityField#getView()
	 */
	@Override
	public synchronized View getView() {
		if (m_layout == null) {

			// The outer container
			m_layout = ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_control_container, null);
			// The timer layout is inflated into this inner group, so the image and the two texts
			// are looked up there.
			ViewGroup innerContainer = (ViewGroup)m_layout.findViewById(R.id.control_layout);

			// Inflate the date time timer layout within the control container
			((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_datetime_timer, innerContainer);

			// Configure the label
			((TextView)m_layout.findViewById(R.id.label)).setText(Utils.configurePrompt(m_sPrompt));
			
			ImageView triggerImageView = (ImageView)innerContainer.findViewById(R.id.am_datetime_timer_image); 
			triggerImageView.setOnClickListener(new View.OnClickListener() {
				// Acts only while no value exists; once the calendar is set, further taps on the
				// image do nothing. After filling the texts it asks the form to update all fields,
				// passing null as the source field.
				@Override public void onClick(View view) {

					// If the calendar is null, configure the view
					if (m_calendar == null) {

						// Start the calendar at the current time
						m_calendar = Calendar.getInstance();

						// Set the textbox values
                    	updateDisplay();

                        // Update all other fields
                        ((AndroidAirMobilityForm) m_form).updateAllFields(null);
					}
				}});
			
			// The date display
			m_displayDateView = (TextView)innerContainer.findViewById(R.id.am_datetime_date_text);
			// A read-only field gets a transparent background and no click listener, so neither
			// picker can open.
			if (m_isReadOnly) {
				m_displayDateView.setBackgroundColor(Color.TRANSPARENT);
			} else {

				m_displayDateView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						if (m_calendar != null) {
	
							// Get the current year, month, and day
							int year = m_calendar.get(Calendar.YEAR);
							int monthOfYear = m_calendar.get(Calendar.MONTH);
							int dayOfMonth = m_calendar.get(Calendar.DAY_OF_MONTH);
	
							// Run the dialog
							Context context = ((AndroidAirMobilityForm) m_form).getContext();
							DatePickerDialog dialog = new DatePickerDialog(context, AndroidDateTimeAirMobilityField.this, year, monthOfYear, dayOfMonth);
							dialog.show();
						}
					}});
			}
					
			// The time display
			m_displayTimeView = (TextView)innerContainer.findViewById(R.id.am_datetime_time_text);
			if (m_isReadOnly) {
				m_displayTimeView.setBackgroundColor(Color.TRANSPARENT);
			} else {
				m_displayTimeView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						if (m_calendar != null) {
	
							// Get the current hour and minute
							int hour = m_calendar.get(Calendar.HOUR_OF_DAY);
							int minute = m_calendar.get(Calendar.MINUTE);
	
							// Run the dialog
							Context context = ((AndroidAirMobilityForm) m_form).getContext();
							// The false argument selects a 12-hour picker, matching the "hh:mm:ss
							// a" pattern used by updateDisplay.
							TimePickerDialog dialog = new TimePickerDialog(context, AndroidDateTimeAirMobilityField.this, hour, minute, false);
							dialog.show();
						}
					}});
			}
			if (!m_showTime) {
				m_displayTimeView.setVisibility(View.GONE);
			}
			
			// Set the text box values
			updateDisplay();
		}
		return m_layout;
	}

	/**
	 * Calling getView here is safe during the first build because m_layout is assigned before
	 * getView calls updateDisplay, so the nested call returns at once; the lock is re-entrant for
	 * the same thread.
	 */
	@Override
	protected void updateDisplay() {

		// Configure the GUI
		getView();
		
		// Get the current date
		String dateText = m_calendar == null ? "" : new SimpleDateFormat("MM/dd/yyyy").format(m_calendar.getTime());
		m_displayDateView.setText(dateText);
		// With a null calendar both texts are empty and gone; otherwise the date shows, and the
		// time shows only when m_showTime is set.
		m_displayDateView.setVisibility(m_calendar == null ? View.GONE : View.VISIBLE);

		// Get the current time
		String timeText = m_calendar == null ? "" : new SimpleDateFormat("hh:mm:ss a").format(m_calendar.getTime());
		// The time pattern is 12-hour with an AM/PM marker, so 14:05:09 displays as "02:05:09"
		// followed by the marker.
		m_displayTimeView.setText(timeText);
		m_displayTimeView.setVisibility(m_calendar == null || !m_showTime ? View.GONE : View.VISIBLE);
	}

	/* (non-Javadoc)
	 * @see com.lorvafen.airmobility.client.field.DateTimeAirMobilityField#exitForm()
	 */
	@Override public void exitForm() {
		super.exitForm();
		m_layout = null;
		// Clearing the calendar means the next launch starts with no value until the trigger image
		// is tapped again.
		m_calendar = null;
		m_displayDateView = null;
		m_displayTimeView = null;
		m_calendar = null;
	}

	@Override public void restoreState(Bundle savedInstanceState) {}

	@Override public void saveState(Bundle outState) {}
}
