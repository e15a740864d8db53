/*
 * Status store named "diagnostics" whose instance initializer sets the inherited m_iMaxItems to
 * 100; update() builds a new store on the application context for each call.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.Context;

import com.lorvafen.airmobility.client.android.CustomApplication;

public class DiagnosticsLogStore extends StatusStore
{
	{ m_iMaxItems = 100; }

	public static void update(String sStatus)
	{
		(new DiagnosticsLogStore(CustomApplication.getAppContext())).updateStatus(sStatus);
	}
	
	public DiagnosticsLogStore(Context context)
	{
		super(context, "diagnostics");
	}
}
