/*
 * Checks the escaping of URL parameters in StringUtils and that a DateUtils date-time string
 * parses back to the same date.
 */
package com.lorvafen.airmobility.client.utils;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class StringDateUtilsTest
{
	@Test
	public void urlParametersJoinAndEscape()
	{
		String url = StringUtils.addURLParameter("http://h/am", "command", "getForms");
		url = StringUtils.addURLParameter(url, "deviceModel", "A b/c-d?e:f=g#h+i");
		// Every mark tested except '+' is percent-escaped, and a space becomes %20 rather than
		// '+'. A second parameter joins with '&' after the existing '?'.
		assertEquals("http://h/am?command=getForms&deviceModel=A%20b%2Fc%2Dd%3Fe%3Af%3Dg%23h+i", url);
		assertEquals("http://h/am?password=a%26b%25c", StringUtils.addURLParameter("http://h/am", "password", "a&b%c"));
		assertNull(StringUtils.URLEncode(null));
	}

	@Test
	public void fullDateTimeRoundTrips()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.MARCH, 5, 7, 8, 9);
		cal.set(Calendar.MILLISECOND, 42);
		Date date = cal.getTime();
		String s = DateUtils.getFullDateTimeString(date);
		// No field is zero-padded, so 42 milliseconds show as .42, yet parsing must give back the
		// same instant.
		assertEquals("2024/3/5 7:8:9.42", s);
		assertEquals(date, DateUtils.parseDateTimeString(s));
	}
}
