package com.lorvafen.airmobility.client.android.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.storage.DiagnosticsLogStore;
import com.lorvafen.airmobility.client.android.storage.OutboxStatusStore;

/**
 * Shows the diagnostics log and the outbox status log, newest entries first. It reuses the about
 * layout: the log goes in the version view, the outbox status in the content view.
 */
public class DiagnosticsActivity extends CustomActivity
{
	public AndroidAirMobilityApplication getAmApplication()
	{
		return CustomApplication.getAmApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.diagnostics_name);

		ScrollView sv = (ScrollView) getLayoutInflater().inflate(R.layout.activity_about, null);
		setContentView(sv);

		sv.setBackgroundColor(getAmApplication().getConfigValues().appBackgroundColor());
		int textColor = getAmApplication().getConfigValues().appTextColor();

		TextView log = (TextView) sv.findViewById(R.id.Version);
		if (log != null)
		{
			log.setText(getString(R.string.diagnostics_name) + "\n\n" + new DiagnosticsLogStore(this).getDisplay());
			log.setTextColor(textColor);
		}

		TextView outbox = (TextView) sv.findViewById(R.id.Content);
		if (outbox != null)
		{
			outbox.setText(getString(R.string.outbox_status) + "\n\n" + new OutboxStatusStore(this).getDisplay());
			outbox.setTextColor(textColor);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the up button is in the menu: it closes the screen.
		if (item.getGroupId() == 0)
			finish();

		return true;
	}
}
