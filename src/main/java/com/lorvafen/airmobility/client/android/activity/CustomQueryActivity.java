package com.lorvafen.airmobility.client.android.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.background.QueryHandler;
import com.lorvafen.airmobility.client.android.background.QueryListener;
import com.lorvafen.airmobility.client.android.background.QueryRunnable;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Vector;

/**
 * Runs the configured custom query command on the server and shows its Display answer. It reuses
 * the about layout: the answer goes in the layout container, an error in the content view.
 */
public class CustomQueryActivity extends CustomActivity implements QueryListener
{
	private ScrollView m_layout;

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

		String sTitle = getIntent().getStringExtra("title");
		String sCommand = getIntent().getStringExtra("command");
		if (!StringUtils.isEmpty(sTitle))
			setTitle(sTitle);

		m_layout = (ScrollView) getLayoutInflater().inflate(R.layout.activity_about, null);
		setContentView(m_layout);
		m_layout.setBackgroundColor(getAmApplication().getConfigValues().appBackgroundColor());
		m_layout.findViewById(R.id.Version).setVisibility(View.GONE);
		m_layout.findViewById(R.id.Content).setVisibility(View.GONE);

		// Base URL, the command, then every submission parameter.
		String sUrl = getAmApplication().getServerUrl(true);
		sUrl = StringUtils.addURLParameter(sUrl, "command", sCommand);
		Vector<String[]> parms = getAmApplication().getSubmissionParameters();
		for (int i = 0; i < parms.size(); i++)
		{
			String[] parm = parms.elementAt(i);
			sUrl = StringUtils.addURLParameter(sUrl, parm[0], parm[1]);
		}

		QueryHandler queryHandler = new QueryHandler(this, sTitle, this);
		queryHandler.begin(new QueryRunnable(getAmApplication(), sUrl, queryHandler));
	}

	@Override
	public void handleQueryResponse(boolean bSuccessful, String sReason)
	{
		if (isFinishing())
			return;

		if (bSuccessful)
		{
			LinearLayout container = (LinearLayout) m_layout.findViewById(R.id.layout_container);
			AndroidAirMobilityApplication.addXmlDisplay(container, this, sReason, null);
		}
		else
		{
			TextView errorText = (TextView) m_layout.findViewById(R.id.Content);
			errorText.setText(sReason);
			errorText.setTextColor(getAmApplication().getConfigValues().appTextColor());
			errorText.setVisibility(View.VISIBLE);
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
