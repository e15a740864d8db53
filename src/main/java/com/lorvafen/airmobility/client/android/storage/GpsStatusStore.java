/*
 * Status store named "gps" whose instance initializer sets the inherited m_iMaxItems to 40.
 */
package com.lorvafen.airmobility.client.android.storage;

import android.content.Context;

public class GpsStatusStore extends StatusStore
{
	{ m_iMaxItems = 40; }

	public GpsStatusStore(Context context)
	{
		super(context, "gps");
	}
}
