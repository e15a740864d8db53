/*
 * Listens for a broadcast and, on each one, asks the main activity passed to its constructor to
 * rebuild its main menu. The contents of the intent are not read.
 */
package com.lorvafen.airmobility.client.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvafen.airmobility.client.android.activity.MainActivity;

//-----------------------------------------------------------------------------
public class OutboxUpdateReceiver extends BroadcastReceiver {
    //-------------------------------------------------------------------------

	private MainActivity m_mainActivity = null;

    //-------------------------------------------------------------------------
    public OutboxUpdateReceiver(MainActivity mainActivity) {
	super();

	// A direct reference to the activity is the receiver's only state.
	m_mainActivity = mainActivity;
    }

    //-------------------------------------------------------------------------
    public void onReceive(Context context, Intent intent) {
	// With a null activity every broadcast is ignored.
	if (m_mainActivity != null) {
	    m_mainActivity.updateMainMenu();
	}
    }

    //-------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
