/*
 * Date-and-time field that holds its value in a Calendar, which is null until a value is set.
 * Values are written and parsed in one fixed text format, and the word "currentDate" selects now.
 * The picker callbacks change parts of the calendar and then ask the form to update all fields. A
 * field marked as an end timer and linked through setStartTimeField to a start field works out the
 * time elapsed between the two calendars: whole minutes for validation and display, and a
 * day/hour/minute/second breakdown in the review value. The timer flags stay false until
 * initialize reads the timer attribute.
 */
package com.lorvafen.airmobility.client.field;

import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lorvafen.airmobility.client.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public abstract class DateTimeAirMobilityField extends AirMobilityField
{
	/**
	 * getValue writes with this pattern and setValue parses with it, so a saved value reads back
	 * to the millisecond.
	 */
	protected static final String OUTPUT_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
	protected static final String DISPLAY_DATE_FORMAT = "MM/dd/yyyy";
	protected static final String DISPLAY_TIME_FORMAT = "hh:mm:ss a";

	protected boolean m_showTime = true;
	/**
	 * The picker callbacks use this directly, so it must already be set by setValue or
	 * setValueToCurrentDate before they run.
	 */
	protected Calendar m_calendar;
	
	//Used for calculating Elapsed time
	protected boolean m_isTimer = false;
	protected boolean m_isStartTimer = false;
	protected boolean m_isEndTimer = false;
	protected boolean m_isReadOnly = false;	//Used by timers to disable editing
	/**
	 * Read only when m_isEndTimer is true; its calendar is the start of every elapsed-time
	 * calculation.
	 */
	protected DateTimeAirMobilityField m_StartTimer;

	public DateTimeAirMobilityField(long id, long parentGroupId, String prompt, boolean isRequired, boolean showTime)
    {
    	super(id, parentGroupId, prompt, isRequired);
    	
    	m_showTime = showTime;
    }

	public void setStartTimeField(DateTimeAirMobilityField startTimer)
	{
		m_StartTimer = startTimer;
	}

    /**
     * Replaces any earlier calendar with one at the current time; updateDisplay does nothing here
     * and is a hook for subclasses.
     */
    public void setValueToCurrentDate()
	{
		m_calendar = Calendar.getInstance();
		updateDisplay();
	}

    protected void updateDisplay()
	{}

	public void onTimeSet(TimePicker view, int hour, int minute)
	{
		// Seconds are zeroed so a picked time falls exactly on the minute; milliseconds are left
		// as they were.
		m_calendar.set(Calendar.HOUR_OF_DAY, hour);
		m_calendar.set(Calendar.MINUTE, minute);
		m_calendar.set(Calendar.SECOND, 0);
		
		updateDisplay();
		m_form.updateAllFields(null);
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		m_calendar.set(Calendar.YEAR, year);
		// monthOfYear goes straight into Calendar.MONTH, which is zero-based (January is 0); the
		// time of day is kept.
		m_calendar.set(Calendar.MONTH, monthOfYear);
		m_calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		
		updateDisplay();
		m_form.updateAllFields(null);
	}

    @Override
	public void initialize()
	{
        super.initialize();

	    String timer = getAttribute("timer");
	    if (timer != null)
	    {
	    	// The value is trimmed and compared ignoring case, so " End " marks an end timer; any
	    	// other value clears both flags, and a missing attribute leaves them as they were.
	    	m_isStartTimer = timer.trim().equalsIgnoreCase("start");
	    	m_isEndTimer = timer.trim().equalsIgnoreCase("end");
	    	m_isTimer = m_isStartTimer || m_isEndTimer;
	    }
		
		m_isReadOnly = StringUtils.getBooleanValue(getAttribute("readOnly"));
	}

    public Calendar getDateTime()
	{
	    return m_calendar;
	}
    
    /**
     * Returns null unless this is an end timer with a start field and both calendars are set.
     * Clones keep the fields' own calendars unchanged. Zeroing seconds counts minute boundaries
     * crossed: a start at 10:00:50 and an end at 10:01:10 become 10:00 and 10:01, giving 1 rather
     * than 0. The result is negative when the end is before the start.
     */
    public Integer GetElapsedMinutes()
    {
        if (m_isEndTimer && m_StartTimer != null)
        {
        	Calendar startTime = m_StartTimer.getDateTime();
        	Calendar endTime = getDateTime();
        	if (startTime == null || endTime == null)
        		return null;
        	
        	// Normalize/Reset seconds to zeros...
        	Calendar t1 = (Calendar)startTime.clone();
        	t1.set(Calendar.SECOND, 0);
        	t1.set(Calendar.MILLISECOND, 0);

        	Calendar t2 = (Calendar)endTime.clone();
        	t2.set(Calendar.SECOND, 0);
        	t2.set(Calendar.MILLISECOND, 0);
            
            long t2M = t2.getTimeInMillis();
            long t1M = t1.getTimeInMillis();
            TimeUnit tuM = TimeUnit.MILLISECONDS;
            
           return new Integer((int)tuM.toMinutes(t2M - t1M));
        }
        
        return null;
    }

    @Override
    public String validate()
    {
    	String msg = super.validate();
    	if (!StringUtils.isEmpty(msg))
    		return msg;
    	
    	// The end-before-start check runs only when the superclass found no error and the field is
    	// not hidden.
    	Integer elapsedMinutes = GetElapsedMinutes();
    	if (elapsedMinutes != null && !m_isHidden)
		{
			if (elapsedMinutes.intValue() < 0)
				return "\"" + getPrompt() + "\" end time cannot be before start time.";
		}
    	
    	return msg;
    }

    /**
     * Returns null when this is not a linked end timer, "" when a calendar is missing, and
     * otherwise the whole minutes as digits.
     */
    public String GetElapsedTimeDisplay()
    {
    	if (m_isEndTimer && m_StartTimer != null)
    	{
	    	Integer elaspedMinutes = GetElapsedMinutes();
	    	if (elaspedMinutes == null)
	    		return "";
	        return Integer.toString(elaspedMinutes);
    	}
    		return null;
    }

    @Override
    public String getValue()
    {
    	if (m_calendar == null)
    		return "";
		return new SimpleDateFormat(OUTPUT_DATE_FORMAT).format(m_calendar.getTime());
	}
	
    /**
     * Unlike GetElapsedMinutes, only milliseconds are dropped here, so seconds count. The
     * breakdown is added on a new line only when the difference is positive, and zero parts are
     * skipped: 90061 s gives "1d 1h 1m 1s", and 3605 s gives "1h 5s".
     */
    @Override
    public String getReviewValue()
    {
    	String value = getValue();
    	if (m_isEndTimer && m_StartTimer != null)
    	{
        	Calendar startTime = m_StartTimer.getDateTime();
        	Calendar endTime = getDateTime();
        	if (startTime == null || endTime == null)
        		return value;
        	
        	Calendar t1 = (Calendar)startTime.clone();
        	t1.set(Calendar.MILLISECOND, 0);

        	Calendar t2 = (Calendar)endTime.clone();
        	t2.set(Calendar.MILLISECOND, 0);
            
            long t2M = t2.getTimeInMillis();
            long t1M = t1.getTimeInMillis();
            
            // Integer division drops any leftover milliseconds.
            long diff = ((t2M - t1M) / 1000);	// Coverts msec to sec
            if (diff > 0)
            {
  				final long secondsPerDay = 60*60*24;
            	final long secondsPerHour = 60*60;
            	final long secondsPerMinute = 60;
            	
            	String elapsedTime = "";
            	long days = diff / secondsPerDay;
            	if (days > 0)
            	{
            		elapsedTime += Long.toString(days);
            		elapsedTime += "d"; 
            		diff = diff - (days * secondsPerDay);
            	}
            	long hours = diff / secondsPerHour;
            	if (hours > 0)
            	{
            		if (elapsedTime.length() > 0)
            			elapsedTime += " ";
            		elapsedTime += Long.toString(hours);
            		elapsedTime += "h"; 
            		diff = diff - (hours * secondsPerHour);
            	}
            	long minutes = diff / secondsPerMinute;
            	if (minutes > 0)
            	{
            		if (elapsedTime.length() > 0)
            			elapsedTime += " ";
            		elapsedTime += Long.toString(minutes);
            		elapsedTime += "m"; 
            		diff = diff - (minutes * secondsPerMinute);
            	}
            	if (diff > 0)
            	{
            		if (elapsedTime.length() > 0)
            			elapsedTime += " ";
            		elapsedTime += Long.toString(diff);
            		elapsedTime += "s"; 
            	}
            	value += "\nElapsed Time " + elapsedTime;
            }
    	}
		return value;
	}

    @Override
    public void setValue(String value)
    {
    	// An empty value leaves the current calendar untouched.
    	if (!StringUtils.isEmpty(value))
    	{
    		if(value.equals("currentDate"))
    			setValueToCurrentDate();
    		else
    		{
    			try
    			{
    				// When no calendar exists yet, one is created at the current time. If parsing
    				// then fails, the exception is swallowed and the calendar keeps that time.
    				if (m_calendar == null)
    					m_calendar = Calendar.getInstance();
    				final SimpleDateFormat sdf = new SimpleDateFormat(OUTPUT_DATE_FORMAT);
    				m_calendar.setTime(sdf.parse(value));
    				updateDisplay();
    			}
    			catch(Exception e) {}
    		}
    	}
    }
}
