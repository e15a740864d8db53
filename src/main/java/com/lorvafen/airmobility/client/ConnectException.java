package com.lorvafen.airmobility.client;

/**
 * Checked exception, so callers must catch it or declare it.
 */
public class ConnectException extends Exception
{
	public ConnectException()
	{
	}

	public ConnectException(String string)
	{
		super(string);
	}
}
