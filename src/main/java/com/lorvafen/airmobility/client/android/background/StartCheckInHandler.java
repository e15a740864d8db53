/*
 * Handler for loading Check In data. StartCheckInRunnable fills its three public maps of chains,
 * stores and employees and then calls end. handleEnd runs the base end logic first, then passes
 * the activity null on success or the error text on failure.
 */
package com.lorvafen.airmobility.client.android.background;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.CheckInActivity;

import java.util.HashMap;

public class StartCheckInHandler extends BackgroundHandler {
	private CheckInActivity m_Activity;
	public HashMap<Long, CheckInActivity.RetailChain> ChainsById = new HashMap<Long, CheckInActivity.RetailChain>();
	public HashMap<Long, CheckInActivity.RetailStore> StoresById = new HashMap<Long, CheckInActivity.RetailStore>();
	public HashMap<String, CheckInActivity.Employee> Employees = new HashMap<String, CheckInActivity.Employee>();

	public StartCheckInHandler(CheckInActivity activity) {
		super(activity,
					"Check In",
					CustomApplication.getAppContext().getString(R.string.initializing));
		m_Activity = activity;
	}

	@Override
	protected void handleEnd(boolean success, String error) {
		super.handleEnd(success, error);
		// The order here differs from the photo and signature handlers, where the activity is told
		// before the base handling runs.
		m_Activity.startCheckIn(success? null: error);
	}
}
