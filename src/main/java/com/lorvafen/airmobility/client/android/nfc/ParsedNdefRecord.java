package com.lorvafen.airmobility.client.android.nfc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One readable record of an NDEF message: its value and a view that shows it.
 */
public interface ParsedNdefRecord
{
	String getValue();

	View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset);
}
