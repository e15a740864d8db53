package com.lorvafen.airmobility.client.android.field;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityForm;
import com.lorvafen.airmobility.client.field.TimeSheetAirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Vector;

/**
 * Implements AndroidAirMobilityField for listing categories and time
 * values that relate to the category while displaying the total time.
 *
 */
public class AndroidTimeSheetAirMobilityField extends TimeSheetAirMobilityField
	implements AndroidAirMobilityField {

	/**
	 *  Initializing constructor for timesheet field.
	 */
	public AndroidTimeSheetAirMobilityField(long lTemplateId, long lFieldId, String sPrompt,
		boolean bStacked, Vector categories, String[] saTimeValues) {

		super(lTemplateId, lFieldId, sPrompt, bStacked, categories, saTimeValues);
	}

	/**
	 * Overridden to make sure a view is created so the totalHourText is set.
	 */
	public void launchForm() {

		super.launchForm();

		getView();
	}

	/**
	 * Called when one of the spinners is changed to update the UI with the latest time
	 * information.
	 */
	public void updateTimeValues() {

		//Recalculate total minutes.
		int iTotalMinutes = 0;
		// Needs the view built by getView. Spinner i is found by id BASE_SPINNER_ID + i.
		for (int i = 0; i < m_categoryList.size(); i++) {

			//Spinner.
			Spinner spin = (Spinner) m_catLayout.findViewById(i + BASE_SPINNER_ID);

			//Time value.
			int iValue = spin.getSelectedItemPosition();
			// Every spinner's adapter is built from m_saTimeValues, so the selected position
			// indexes that array.
			String time = m_saTimeValues[iValue];
			int minutes = getMinutes(time);
			iTotalMinutes += minutes;
		}

		m_iTotalMinutes = iTotalMinutes;

		//Update display.
		m_displayTextView.setText("Total Hours: " + getTimeDisplay(m_iTotalMinutes));
	}

	/**
	 * Overridden to build UI the first time called.
	 */
	public synchronized View getView() {

		//Create view if it does not already exist.
		if (m_timesheetLayout == null) {

			final LayoutInflater factory = ((AndroidAirMobilityForm) m_form).getLayoutInflater();

			m_timesheetLayout = (LinearLayout) factory.inflate(R.layout.am_timesheet, null);

			m_displayTextView = (TextView) m_timesheetLayout.findViewById(R.id.display_text);

			//Add an element foreach category.
			m_catLayout = (LinearLayout) m_timesheetLayout.findViewById(R.id.category_layout);
			for (int i = 0; i < m_categoryList.size(); i++) {

				final String[] category = (String[]) m_categoryList.elementAt(i);

				//Category text.
				TextView catTextView = (TextView) factory.inflate(R.layout.am_timesheet_text, null);
				// Label i gets id 1000 + i and spinner i gets 2000 + i. These stay distinct only
				// while there are fewer than 1000 categories.
				catTextView.setId(BASE_LABEL_ID + i);
				catTextView.setText(category[1]);
				m_catLayout.addView(catTextView);

				//Time value.
				final Spinner spin = (Spinner) factory.inflate(R.layout.am_timesheet_spinner, null);
				spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// Any selection recomputes the stored total and the display.
						updateTimeValues();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

						// Falls back to the first time value so the spinner always has a
						// selection.
						spin.setSelection(0);
					}
				});
				spin.setId(BASE_SPINNER_ID + i);
				m_catLayout.addView(spin);

				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						((AndroidAirMobilityForm) m_form).getContext(),
						android.R.layout.simple_spinner_item, m_saTimeValues);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spin.setAdapter(adapter);

				spin.setSelection(0);
			}
		}

		return m_timesheetLayout;
	}

	/**
	 * Gets the well formed XML for saving the timesheet.
	 * @return the well formed XML for saving the timesheet.
	 */
	public String getValue() {

		//Generate an XML String that represents the timesheet and time values.
		StringBuffer tempBuf = new StringBuffer();
		tempBuf.append("<TimeSheet");

		tempBuf.append(" ");
		tempBuf.append("totalMinutes=\"");
		// The total comes from the last updateTimeValues call, while each category's minutes are
		// read live from its spinner. Example: <TimeSheet totalMinutes="90"><Category id="5"
		// minutes="90" /></TimeSheet>.
		tempBuf.append(Integer.toString(m_iTotalMinutes));
		tempBuf.append("\"");
		tempBuf.append(">");

		for (int i = 0; i < m_categoryList.size(); i++) {

			String[] saInfo = (String[]) m_categoryList.elementAt(i);

			tempBuf.append("<Category");

			tempBuf.append(" ");
			tempBuf.append("id=\"");
			tempBuf.append(saInfo[0]);
			tempBuf.append("\"");

			tempBuf.append(" ");
			tempBuf.append("minutes=\"");
			Spinner spin = (Spinner) m_catLayout.findViewById(i + BASE_SPINNER_ID);
			int iValue = spin.getSelectedItemPosition();
			String time = m_saTimeValues[iValue];
			int minutes = getMinutes(time);
			tempBuf.append(Integer.toString(minutes));
			tempBuf.append("\"");
			tempBuf.append(" />");
		}

		tempBuf.append("</TimeSheet>");

		return tempBuf.toString();
	}

	/**
	 * Given a time in format HH:MM, gets the number of minutes.
	 * @param time the time.
	 * @return the number of minutes.
	 */
	private int getMinutes(String time) {

		String[] timevals = StringUtils.split(time, ':');
		// "1:30" gives 90. The method throws if there is no colon or a part is not numeric.
		int hours = Integer.parseInt(timevals[0]);
		int minutes = Integer.parseInt(timevals[1]);
		return (hours * 60) + minutes;
	}

	/**
	 * Given a time in minutes, gets a display string in format HH:MM.
	 * @param totalMinutes the time in minutes.
	 * @return the display time.
	 */
	private String getTimeDisplay(int totalMinutes) {
		// 125 gives "2:05". Minutes are zero-padded to two digits, but hours are not.
		int hours = totalMinutes / 60;
		int minutes = totalMinutes % 60;

		StringBuffer tempBuf = new StringBuffer();
		tempBuf.append(hours);
		tempBuf.append(":");
		if (minutes < 10)
			tempBuf.append("0");
		tempBuf.append(minutes);

		return tempBuf.toString();
	}

	/**
	 *  Overridden to clear out the cached UI objects.
	 *  This will cause them to be regenerated the next time the view is requested.
	 */
	public void exitForm() {
		super.exitForm();

		//Remove all children before setting this to be garbage collected.
		m_timesheetLayout.removeAllViews();

		m_timesheetLayout = null;
		m_catLayout = null;
		m_displayTextView = null;
	}

	/**
	 * Overridden to get a plain text version of the timesheet data.
	 */
	public String getReviewValue() {

		//Generate a plain text String that represents the timesheet and time values.
		StringBuffer tempBuf = new StringBuffer();
		tempBuf.append("Total Hours:  ");
		tempBuf.append(getTimeDisplay(m_iTotalMinutes));
		tempBuf.append("\n");
		tempBuf.append("----------------");
		tempBuf.append("\n");

		for (int i = 0; i < m_categoryList.size(); i++) {

			String[] saInfo = (String[]) m_categoryList.elementAt(i);
			tempBuf.append(saInfo[1]);
			tempBuf.append(":  ");
			Spinner spin = (Spinner) m_catLayout.findViewById(i + BASE_SPINNER_ID);
			int iValue = spin.getSelectedItemPosition();
			String time = m_saTimeValues[iValue];
			tempBuf.append(time);

			// Lines are separated by newlines, with no newline after the last category.
			if (i < (m_categoryList.size() - 1))
				tempBuf.append("\n");
		}

		return tempBuf.toString();
	}

	public void saveState(Bundle outState) {
	}

	public void restoreState(Bundle state) {
	}

	/**
	 * The value is always rebuilt from the spinners in getValue.
	 */
	public void setValue(String sValue) {
		// not needed, all the information in getValue can be reproduced on the fly
	}


	/** Layout containing the fields.  Created lazily. */
	private LinearLayout m_timesheetLayout;

	/** Layout containing the category text fields and time value spinners.  Each category takes two IDs.  Created lazily. */
	private LinearLayout m_catLayout;

	/** Display for the total hours field.  Created lazily. */
	private TextView m_displayTextView;

	/** Total number of minutes entered. */
	private int m_iTotalMinutes;

	/** ID offset for category labels. */
	private final static int BASE_LABEL_ID = 1000;

	/** ID offset for time value spinners. */
	private final static int BASE_SPINNER_ID = 2000;
}
