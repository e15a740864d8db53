/*
 * Parses doubles with a fallback default, and formats them through StringUtils.
 */
package com.lorvafen.airmobility.client.utils;

public class DoubleUtils
{
	/**
	 * The parsed value, or defaultValue for null or bad input.
	 */
	public static double tryParseDouble(String value, double defaultValue)
	{
		if(value == null)
			return defaultValue;
		try
		{
			// Surrounding spaces are trimmed. "NaN" and "Infinity" parse as those values rather
			// than giving the default.
			return Double.parseDouble(value.trim());
		}
		catch(NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * "27" for 27.0, "27.5" otherwise.
	 */
	public static String toStringIntIfInt(double value)
	{
		return StringUtils.DoubleToMinimalString(value);
	}
}
