/*
 * Checked exception for connection failures, offering the four standard Exception constructors for
 * a message, a cause, both or neither.
 */
package com.lorvafen.airmobility.client.android;

public class ConnectException extends Exception {
	private static final long serialVersionUID = 6653742866890568400L;
	
	public ConnectException() {
		super();
	}
	
	public ConnectException(String message) {
		super(message);
	}

	public ConnectException(Throwable throwable) {
		super(throwable);
	}

	public ConnectException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
