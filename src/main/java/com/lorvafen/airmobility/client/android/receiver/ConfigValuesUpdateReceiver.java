/*
 * Receives a broadcast whose data URI carries a configuration change as query parameters and hands
 * it to the application object given at construction. onReceive reads the key, the old value and
 * the new value. Only when all three are non-empty does it pass them on as one array; otherwise
 * the broadcast is ignored.
 */
package com.lorvafen.airmobility.client.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.utils.StringUtils;

//-----------------------------------------------------------------------------
public class ConfigValuesUpdateReceiver extends BroadcastReceiver {
    //-------------------------------------------------------------------------

    AndroidAirMobilityApplication m_application = null;

    //-------------------------------------------------------------------------
    public ConfigValuesUpdateReceiver(AndroidAirMobilityApplication application) {
	super();

	m_application = application;
    }

    //-------------------------------------------------------------------------
    public void onReceive(Context context, Intent intent) {
	// A receiver built with a null application drops every broadcast.
	if (m_application != null) {
	    // The intent must carry a data URI, because each value is read from that URI's query
	    // string.
	    String configKey = intent.getData().getQueryParameter("configKey");
	    String configOldValue = intent.getData().getQueryParameter("configOldValue");
	    String configNewValue = intent.getData().getQueryParameter("configNewValue");
	    if (!(StringUtils.isEmpty(configKey)) && !(StringUtils.isEmpty(configOldValue)) && (!(StringUtils.isEmpty(configNewValue)))) {
		// The array order is fixed: index 0 holds the key, 1 the old value and 2 the new value,
		// and that is the layout handleChangedConfigValue receives.
		String[] changedConfigValue = new String[3];
		changedConfigValue[0] = configKey;
		changedConfigValue[1] = configOldValue;
		changedConfigValue[2] = configNewValue;

		m_application.handleChangedConfigValue(changedConfigValue);
	    }
	}
    }

    //-------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------
