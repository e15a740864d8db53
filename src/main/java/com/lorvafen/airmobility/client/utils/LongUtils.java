/*
 * Parses longs, turning null, malformed or out-of-range text into null or a default instead of an
 * exception. tryParseLong builds on parseLong.
 */
package com.lorvafen.airmobility.client.utils;

public class LongUtils
{
	/**
	 * The parsed value, or defaultValue for null or bad input.
	 */
	public static long tryParseLong(String value, long defaultValue)
	{
		Long l = parseLong(value);
		return (l == null) ? defaultValue : l.longValue();
	}

	/**
	 * The parsed value, or null for null or bad input; never throws.
	 */
	public static Long parseLong(String value)
	{
		if(value == null)
			return null;
		try
		{
			// Example: " 42 " gives 42, while "4.2" or "9223372036854775808" throw
			// NumberFormatException and give null.
			return Long.valueOf(value.trim());
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}
}
