package com.lorvafen.airmobility.client.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * A handful of specific date utilities for
 * use with the AirMobility framework.
 *
 */
public class DateUtils
{
	/**
     * <b>Description:</b> Converts a long to a Date.
     *
     * @param     longValue The long value to convert to a Date.
     * @return    The converted Date from the specified long.
	*/
	public static Date LongToDate(long longValue)
	{
		// The value is read as milliseconds since the Java epoch, so 60000 is one minute after it.
		return new Date(longValue);
	}

	/**
     * <b>Description:</b> Converts a long string to a Date.
     *
     * @param     longString The long string to convert to a Date.
     * @return    The converted Date from the specified long string.
     * @exception IllegalArgumentException If a non-numeric or invalid string is given.
	*/
	public static Date LongStringToDate(String longString) throws IllegalArgumentException
	{
		Date result = null;

		// Long.valueOf throws NumberFormatException, an IllegalArgumentException, for null, empty,
		// spaced or non-numeric text.
		long longValue = Long.valueOf(longString);

		result = new Date(longValue);

		return result;
	}

	/**
     * <b>Description:</b> Converts a Date to a long.
     *
     * @param dateValue The Date value to convert to a long.
     * @return The converted long from the Date value.
	*/
	public static long DateToLong(Date dateValue)
	{
		long longValue;

		// A null date yields the current time rather than 0. DateToLongString(null) therefore
		// gives the current time too.
		if(dateValue == null)
		{
			longValue = new Date().getTime();
		}
		else
		{
			longValue = dateValue.getTime();
		}

		return longValue;
	}

	/**
     * <b>Description:</b> Converts a Date to a long string.
     *
     * @param dateValue The Date value to convert to a long string.
     * @return The converted long string from the given Date value. 
	*/
	public static String DateToLongString(Date dateValue)
	{
		return Long.toString(DateToLong(dateValue));
	}

    /**
     * <b>Description:</b> Determines a date string using the standard separator.
     *
     * @param date The date to extract the date string from.
     * @return The date string.
     */
    public static String getDateString(Date date)
    {
    	// With this default separator the output can be read back by parseDateString, which splits
    	// only on "/".
    	return getDateString(date, "/");
    }

    /**
     * <b>Description:</b> Determines a date string using the given separator.
     *
     * @param date The date to extract the date string from.
     * @param separator The separator to use for separating year, month, and date.
     * @return The date string.
     */
    public static String getDateString(Date date, String separator)
    {
        StringBuffer buff = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        // Uses the default time zone. A null date throws NullPointerException here.
        cal.setTime(date);

        buff.append(Integer.toString(cal.get(Calendar.YEAR)));
        buff.append(separator);
        // Calendar.MONTH is zero-based, hence the +1. Fields are not padded, so month index 2 and
        // day 5 give "3" and "5".
        buff.append(Integer.toString(cal.get(Calendar.MONTH) + 1));
        buff.append(separator);
        buff.append(Integer.toString(cal.get(Calendar.DATE)));

        return buff.toString();
    }

    /**
     * <b>Description:</b> Returns the start of the day based on the given date.
     *
     * @param value The date whose day to use.
     * @return The start of that day.
     */
    public static Date getStartOfDay(Date value) {
    	// Converts the value to a calendar.
    	Calendar calIn = Calendar.getInstance();
    	calIn.setTime(value);

    	// Gets the start of the day.
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.YEAR, calIn.get(Calendar.YEAR));
    	cal.set(Calendar.MONTH, calIn.get(Calendar.MONTH));
    	cal.set(Calendar.DAY_OF_MONTH, calIn.get(Calendar.DAY_OF_MONTH));
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);

    	return cal.getTime();
    }

    /**
     * <b>Description:</b> Determines a padded date string using the standard separator.
     *
     * @param date The date to extract the date string from.
     * @return The padded date string.
     */
    public static String getPaddedDateString(Date date)
    {
    	return getPaddedDateString(date, "/");
    }

    /**
     * <b>Description:</b> Determines a padded date string using the given separator.
     *
     * @param date The date to extract the date string from.
     * @param separator The separator to use for separating year, month, and date.
     * @return The padded date string.
     */
    public static String getPaddedDateString(Date date, String separator)
    {
        StringBuffer buff = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // The year is written as is; only month and day get a leading zero.
        buff.append(Integer.toString(cal.get(Calendar.YEAR)));

        buff.append(separator);

        // A single-digit month gets a leading zero, so month index 2 gives "03". parseDateString
        // still reads this, since parseInt accepts "03".
        int month = cal.get(Calendar.MONTH) + 1;
        if (month < 10)
        {
        	buff.append("0");
        }
        buff.append(Integer.toString(month));

        buff.append(separator);

        int date_out = cal.get(Calendar.DATE);
        if (date_out < 10)
        {
        	buff.append("0");
        }
        buff.append(Integer.toString(date_out));

        return buff.toString();
    }

    /**
     * <b>Description:</b> Determines a time string using the standard separator.
     *
     * @param date The date to extract the time string from.
     * @return The time string.
     */
    public static String getTimeString(Date date)
    {
    	return getTimeString(date, ":");
    }

    /**
     * <b>Description:</b> Determines a time string using the given separator.
     *
     * @param date The date to extract the time string from.
     * @param separator The separator to use for separating hour, minute, and second.
     * @return The time string.
     */
    public static String getTimeString(Date date, String separator)
    {
        StringBuffer buff = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Uses the 24-hour field with no padding, so 7:05:09 in the evening gives "19:5:9".
        buff.append(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
        buff.append(separator);
        buff.append(Integer.toString(cal.get(Calendar.MINUTE)));
        buff.append(separator);
        buff.append(Integer.toString(cal.get(Calendar.SECOND)));

        return buff.toString();
    }

    /**
     * <b>Description:</b> Determines a padded time string using the standard separator.
     *
     * @param date The date to extract the time string from.
     * @return The padded time string.
     */
    public static String getPaddedTimeString(Date date)
    {
    	return getPaddedTimeString(date, ":");
    }

    /**
     * <b>Description:</b> Determines a padded time string using the given separator.
     *
     * @param date The date to extract the time string from.
     * @param separator The separator to use for separating hour, minute, and second.
     * @return The padded time string.
     */
    public static String getPaddedTimeString(Date date, String separator)
    {
        StringBuffer buff = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Each part is padded to two digits, so 7:05:09 in the morning gives "07:05:09".
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour < 10)
        {
        	buff.append("0");
        }
        buff.append(Integer.toString(hour));

        buff.append(separator);

        int minute = cal.get(Calendar.MINUTE);
        if (minute < 10)
        {
        	buff.append("0");
        }
        buff.append(Integer.toString(minute));

        buff.append(separator);

        int second = cal.get(Calendar.SECOND);
        if (second < 10)
        {
        	buff.append("0");
        }
        buff.append(Integer.toString(second));

        return buff.toString();
    }

    /**
     * <b>Description:</b> Determines a full date and time string.
     *
     * @param date The date to extract the date and time string from.
     * @return The date and time string.
     */
    public static String getFullDateTimeString(Date date)
    {
        StringBuffer buff = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // This layout matches what parseDateTimeString reads back. All fields, including
        // milliseconds, are unpadded, so 42 ms is written as ".42".
        buff.append(Integer.toString(cal.get(Calendar.YEAR)));
        buff.append("/");
        buff.append(Integer.toString(cal.get(Calendar.MONTH) + 1));
        buff.append("/");
        buff.append(Integer.toString(cal.get(Calendar.DATE)));
        buff.append(" ");
        buff.append(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
        buff.append(":");
        buff.append(Integer.toString(cal.get(Calendar.MINUTE)));
        buff.append(":");
        buff.append(Integer.toString(cal.get(Calendar.SECOND)));
        buff.append(".");
        buff.append(Integer.toString(cal.get(Calendar.MILLISECOND)));

        return buff.toString();
    }

    /**
     * <b>Description:</b> Determines a date and time string suitable for display.
     *
     * @param date The date to extract the date and time string from.
     * @return The date and time string.
     */
    public static String getDisplayDateTimeString(Date date)
    {
        StringBuffer buff = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        buff.append(Integer.toString(cal.get(Calendar.MONTH) + 1));
        buff.append("/");
        buff.append(Integer.toString(cal.get(Calendar.DATE)));
        buff.append("/");
        String year = Integer.toString(cal.get(Calendar.YEAR));
        // Keeps the last two digits of a four-digit year.
        buff.append(year.substring(2));
        buff.append(" ");
        // This is the 12-hour field, paired with the AM/PM suffix below; its 0 (noon and midnight)
        // shows as 12. Minutes are padded and hours are not.
        buff.append(Integer.toString(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)));
        buff.append(":");
        if (cal.get(Calendar.MINUTE) < 10)
        {
        	buff.append("0");
        }
        buff.append(Integer.toString(cal.get(Calendar.MINUTE)));
        buff.append(" ");
        if (cal.get(Calendar.AM_PM) == Calendar.AM)
        {
        	buff.append("AM");
        }
        else
        {
        	buff.append("PM");
        }

        return buff.toString();
    }

    /**
     * <b>Description:</b> Determines a date string suitable for display.
     *
     * @param date The date to extract the date string from.
     * @return The date string.
     */
    public static String getDisplayDateString(Date date)
    {
        StringBuffer buff = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        buff.append(Integer.toString(cal.get(Calendar.MONTH) + 1));
        buff.append("/");
        buff.append(Integer.toString(cal.get(Calendar.DATE)));
        buff.append("/");
        String year = Integer.toString(cal.get(Calendar.YEAR));
        // Like the date-time display, this keeps the last two digits of a four-digit year.
        buff.append(year.substring(2));

        return buff.toString();
    }

    /**
     * <b>Description:</b> Parses the given date string (of the form year/month/day)
     * 					   to determine the date.
     *
     * @param dateString The year/month/day formatted date string to parse.
     * @return The parsed date.
     * @throws IllegalArgumentException If a non-numeric or invalid date string is given.
     */
    public static Date parseDateString(String dateString) throws IllegalArgumentException
    {
    	// Null is rejected first with its own message. Every later failure, including
    	// NumberFormatException, is caught and reported as "Invalid date string."
    	if (dateString == null)
    	{
    		throw new IllegalArgumentException("Null date string.");
    	}

    	int index;

    	// PARSE DATE SEPARATORS.
    	try
    	{
    		int year_ext;
    		int month_ext;
    		int day_ext;

    		String separator = "/";

    		// The first slash ends the year. The next search starts just past it to find the end
    		// of the month.
    		index = dateString.indexOf(separator);
    		if (index >= 0)
    		{
    			year_ext = index;
    		}
        	else
        	{
        		throw new Exception();
        	}
        	index = dateString.indexOf(separator, year_ext + separator.length());
    		if (index >= 0)
    		{
    			month_ext = index;
    		}
        	else
        	{
        		throw new Exception();
        	}
        	// Everything after the second slash must be a single trimmed number, so any trailing
        	// text fails the parse.
        	day_ext = index + separator.length();

            int year = Integer.parseInt(dateString.substring(0, year_ext).trim());
            int month = Integer.parseInt(dateString.substring(year_ext + separator.length(), month_ext).trim());
        	int day = Integer.parseInt(dateString.substring(day_ext).trim());

        	// Only zero or negative parts are rejected here. Larger values go to the Calendar
        	// unchanged.
        	if (year <= 0 || month <= 0 || day <= 0)
        	{
        		throw new Exception();
        	}

        	// getInstance starts at the current time, so every field down to milliseconds is set
        	// explicitly. The month is made zero-based again.
        	Calendar cal = Calendar.getInstance();
        	cal.set(Calendar.YEAR, year);
        	cal.set(Calendar.MONTH, month - 1);
        	cal.set(Calendar.DAY_OF_MONTH, day);
        	cal.set(Calendar.HOUR_OF_DAY, 0);
        	cal.set(Calendar.MINUTE, 0);
        	cal.set(Calendar.SECOND, 0);
        	cal.set(Calendar.MILLISECOND, 0);

        	return new Date(cal.getTime().getTime());
    	}
    	catch (Throwable t) { }

    	// Reached only after a parse failure; the original cause is not kept.
    	throw new IllegalArgumentException("Invalid date string.");
    }

    /**
     * <b>Description:</b> Parses the given date time string (of the form
     * 					   year/month/day hour:minute:second.millisecond)
     * 					   to determine the date.
     *
     * @param dateString The year/month/day hour:minute:second.millisecond formatted date string to parse.
     * @return The parsed date.
     * @throws IllegalArgumentException If a non-numeric or invalid date time string is given.
     */
    public static Date parseDateTimeString(String dateString) throws IllegalArgumentException
    {
    	if (dateString == null)
    	{
    		throw new IllegalArgumentException("Null date string.");
    	}

    	int index;

    	// PARSE DATE SEPARATORS.
    	try
    	{
    		int year_ext;
    		int month_ext;
    		int day_ext;

    		// Parses the two slashes in the date to determine the beginning and ending points.

    		String separator = "/";

    		index = dateString.indexOf(separator);
    		if (index >= 0)
    		{
    			year_ext = index;
    		}
        	else
        	{
        		throw new Exception();
        	}
        	index = dateString.indexOf(separator, year_ext + separator.length());
    		if (index >= 0)
    		{
    			month_ext = index;
    		}
        	else
        	{
        		throw new Exception();
        	}
        	day_ext = index + separator.length();

        	// PARSE TIME SEPARATORS.
        	int hour_ext, minute_ext, second_ext, millisecond_ext;

    		// The day ends at the first space after the second slash. Each *_ext holds the start
    		// of a field, one past its separator.
    		index = dateString.indexOf(" ", day_ext);
    		if (index >= 0)
    		{
    			hour_ext = index + 1;
    		}
        	else
        	{
        		throw new Exception();
        	}
    		// The minute starts after the first colon that follows the hour.
    		index = dateString.indexOf(":", hour_ext);
    		if (index >= 0)
    		{
    			minute_ext = index + 1;
    		}
        	else
        	{
        		throw new Exception();
        	}
    		index = dateString.indexOf(":", minute_ext);
    		if (index >= 0)
    		{
    			second_ext = index + 1;
    		}
        	else
        	{
        		throw new Exception();
        	}
    		// Milliseconds start after the first dot that follows the seconds.
    		index = dateString.indexOf(".", second_ext);
    		if (index >= 0)
    		{
    			millisecond_ext = index + 1;
    		}
        	else
        	{
        		throw new Exception();
        	}

        	int year = Integer.parseInt(dateString.substring(0, year_ext).trim());
            int month = Integer.parseInt(dateString.substring(year_ext + separator.length(), month_ext).trim());
        	// hour_ext - 1 is the space itself, so each substring stops just before its separator.
        	int day = Integer.parseInt(dateString.substring(day_ext, hour_ext - 1).trim());
        	int hour = Integer.parseInt(dateString.substring(hour_ext, minute_ext - 1).trim());
        	int minute = Integer.parseInt(dateString.substring(minute_ext, second_ext - 1).trim());
        	int second = Integer.parseInt(dateString.substring(second_ext, millisecond_ext - 1).trim());
        	// Milliseconds are read as a whole number, not a fraction: ".5" is 5 ms, not 500. This
        	// mirrors the unpadded output of getFullDateTimeString.
        	int millisecond = Integer.parseInt(dateString.substring(millisecond_ext).trim());

        	// The time parts are not checked here; only year, month and day must be positive.
        	if (year <= 0 || month <= 0 || day <= 0)
        	{
        		throw new Exception();
        	}

        	// As in parseDateString, every field is set because getInstance starts at the current
        	// time.
        	Calendar cal = Calendar.getInstance();
        	cal.set(Calendar.YEAR, year);
        	cal.set(Calendar.MONTH, month - 1);
        	cal.set(Calendar.DAY_OF_MONTH, day);
        	cal.set(Calendar.HOUR_OF_DAY, hour);
        	cal.set(Calendar.MINUTE, minute);
        	cal.set(Calendar.SECOND, second);
        	cal.set(Calendar.MILLISECOND, millisecond);

        	return new Date(cal.getTime().getTime());
    	}
    	catch (Throwable t) { }

    	throw new IllegalArgumentException("Invalid date string.");
    }

    /**
     * <b>Description:</b> Retrieves the month text description of the calendar constant.
     *
     * <br/><br/><b>Special Instructions:</b>
     * <ul>
     * 	<li>
     * 		None.
     * 	</li>
     * </ul>
     *
     * @param monthConstant The calendar constant from which to determine the month description.
     * @return The month text description of the calendar constant.
     */
    public static String getMonthString(int monthConstant)
    {
    	String sResult = null;

    	// Expects Calendar's zero-based month constants; any other value returns null.
    	switch(monthConstant)
    	{
			case Calendar.JANUARY:
				sResult = "January";
				break;
			case Calendar.FEBRUARY:
				sResult = "February";
				break;
			case Calendar.MARCH:
				sResult = "March";
				break;
			case Calendar.APRIL:
				sResult = "April";
				break;
			case Calendar.MAY:
				sResult = "May";
				break;
			case Calendar.JUNE:
				sResult = "June";
				break;
			case Calendar.JULY:
				sResult = "July";
				break;
			case Calendar.AUGUST:
				sResult = "August";
				break;
			case Calendar.SEPTEMBER:
				sResult = "September";
				break;
			case Calendar.OCTOBER:
				sResult = "October";
				break;
			case Calendar.NOVEMBER:
				sResult = "November";
				break;
			case Calendar.DECEMBER:
				sResult = "December";
				break;
    	}

    	return sResult;
    }

    /**
     * <b>Description:</b> Retrieves the short month text description of the calendar constant.
     *
     * <br/><br/><b>Special Instructions:</b>
     * <ul>
     * 	<li>
     * 		None.
     * 	</li>
     * </ul>
     *
     * @param monthConstant The calendar constant from which to determine the month description.
     * @return The short month text description of the calendar constant.
     */
    public static String getShortMonthString(int monthConstant)
    {
    	String sResult = null;

    	// Uses the same zero-based constants as getMonthString; values outside them return null.
    	switch(monthConstant)
    	{
			case Calendar.JANUARY:
				sResult = "Jan";
				break;
			case Calendar.FEBRUARY:
				sResult = "Feb";
				break;
			case Calendar.MARCH:
				sResult = "Mar";
				break;
			case Calendar.APRIL:
				sResult = "Apr";
				break;
			case Calendar.MAY:
				sResult = "May";
				break;
			case Calendar.JUNE:
				sResult = "Jun";
				break;
			case Calendar.JULY:
				sResult = "Jul";
				break;
			case Calendar.AUGUST:
				sResult = "Aug";
				break;
			case Calendar.SEPTEMBER:
				sResult = "Sep";
				break;
			case Calendar.OCTOBER:
				sResult = "Oct";
				break;
			case Calendar.NOVEMBER:
				sResult = "Nov";
				break;
			case Calendar.DECEMBER:
				sResult = "Dec";
				break;
    	}

    	return sResult;
    }

    /**
     * <b>Description:</b> Parses the text month description to retrieve the calendar constant.
     *
     * <br/><br/><b>Special Instructions:</b>
     * <ul>
     * 	<li>
     * 		None.
     * 	</li>
     * </ul>
     *
     * @param monthText The text description of the month.
     * @return The calendar constant representing the specified text description of the month.
     */
    public static int parseMonthString(String monthText)
    {
    	// -1 is not a Calendar month constant, so it marks text that matched no month.
    	int nMonth = -1;

    	// A null argument throws NullPointerException here. Matching ignores case and accepts full
    	// names or three-letter forms.
    	String sText = monthText.toLowerCase();

    	if (sText.equals("january") || sText.equals("jan"))
    	{
    		nMonth = Calendar.JANUARY;
    	}
    	else if (sText.equals("february") || sText.equals("feb"))
    	{
    		nMonth = Calendar.FEBRUARY;
    	}
    	else if (sText.equals("march") || sText.equals("mar"))
    	{
    		nMonth = Calendar.MARCH;
    	}
    	else if (sText.equals("april") || sText.equals("apr"))
    	{
    		nMonth = Calendar.APRIL;
    	}
    	else if (sText.equals("may") || sText.equals("may"))
    	{
    		nMonth = Calendar.MAY;
    	}
    	else if (sText.equals("june") || sText.equals("jun"))
    	{
    		nMonth = Calendar.JUNE;
    	}
    	else if (sText.equals("july") || sText.equals("jul"))
    	{
    		nMonth = Calendar.JULY;
    	}
    	else if (sText.equals("august") || sText.equals("aug"))
    	{
    		nMonth = Calendar.AUGUST;
    	}
    	else if (sText.equals("september") || sText.equals("sep"))
    	{
    		nMonth = Calendar.SEPTEMBER;
    	}
    	else if (sText.equals("october") || sText.equals("oct"))
    	{
    		nMonth = Calendar.OCTOBER;
    	}
    	else if (sText.equals("november") || sText.equals("nov"))
    	{
    		nMonth = Calendar.NOVEMBER;
    	}
    	else if (sText.equals("december") || sText.equals("dec"))
    	{
    		nMonth = Calendar.DECEMBER;
    	}

    	return nMonth;
    }
}
