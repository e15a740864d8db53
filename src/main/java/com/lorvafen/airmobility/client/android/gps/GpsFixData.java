/*
 * Holds one GPS fix as a plain mutable bean: an id, a timestamp, and latitude, longitude,
 * altitude, speed, course and reported-info values, all kept as strings. Nothing is validated or
 * converted; each getter returns what the constructor or matching setter stored.
 */
package com.lorvafen.airmobility.client.android.gps;

public class GpsFixData
{
	private long   m_iFixId;
	private long   m_iTimestamp;
	private String m_sLatitude;
	private String m_sLongitude;
	private String m_sAltitude;
	private String m_sSpeed;
	private String m_sCourse;
	private String m_sReportedInfo;
	
	public GpsFixData ()
	{
	}

	/**
	 * Only the timestamp and coordinates are set here. The fix id stays 0 and the other string
	 * fields stay null until their setters are called.
	 */
	public GpsFixData (long iTimestamp, String sLatitude, String sLongitude)
	{
		m_iTimestamp = iTimestamp;
		m_sLatitude  = sLatitude;
		m_sLongitude = sLongitude;
	}

	public long getFixId()
	{
		return m_iFixId;
	}

	public void setFixId(long fixId)
	{
		m_iFixId = fixId;
	}

	public long getTimestamp()
	{
		return m_iTimestamp;
	}

	public void setTimestamp(long iTimestamp)
	{
		m_iTimestamp = iTimestamp;
	}

	public String getLatitude()
	{
		return m_sLatitude;
	}

	public void setLatitude(String sLatitude)
	{
		m_sLatitude = sLatitude;
	}

	public String getLongitude()
	{
		return m_sLongitude;
	}

	public void setLongitude(String sLongitude)
	{
		m_sLongitude = sLongitude;
	}

	public String getAltitude()
	{
		return m_sAltitude;
	}

	public void setAltitude(String sAltitude)
	{
		m_sAltitude = sAltitude;
	}

	public String getSpeed()
	{
		return m_sSpeed;
	}

	public void setSpeed(String sSpeed)
	{
		m_sSpeed = sSpeed;
	}

	public String getCourse()
	{
		return m_sCourse;
	}

	public void setCourse(String sCourse)
	{
		m_sCourse = sCourse;
	}

	public String getReportedInfo()
	{
		return m_sReportedInfo;
	}

	public void setReportedInfo(String sReportedInfo)
	{
		m_sReportedInfo = sReportedInfo;
	}
}
