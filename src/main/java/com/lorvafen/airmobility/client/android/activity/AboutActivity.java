/*
 * Shows an About screen. onCreate builds text from getAppInfo plus the contents of am_about.txt,
 * puts it in the Version view and colors it from the app configuration. The Content view only gets
 * link detection and text color. getAppInfo puts one line with a localized prompt for each of
 * these: client version, client identifier, last country name, device model, OS release and,
 * unless the id is a QA test id, the server host. Any menu item in group 0 closes the screen.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.android.utils.FileUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.net.URI;

public class AboutActivity extends CustomActivity
{
	/**
	 * Appends leader, part1 and part2 in that order. A null leader or part2 is skipped, but part1
	 * is always appended, and StringBuffer writes a null part1 as the text null.
	 */
	private static void Append(StringBuffer sb, String leader, String part1, String part2)
	{
		if (leader != null)
			sb.append(leader);

	    sb.append(part1);

	    if (part2 != null)
	    	sb.append(part2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		ScrollView sv = (ScrollView) getLayoutInflater().inflate (R.layout.activity_about, null);
		setContentView (sv);

		sv.setBackgroundColor (CustomApplication.getAmApplication().getConfigValues().appBackgroundColor());

		final AndroidAirMobilityApplication amApp = CustomApplication.getAmApplication();

		StringBuffer aboutText = new StringBuffer();

		AboutActivity.Append(aboutText,"", getAppInfo(), "");
		// A blank line separates the app info from the file text; the empty trailing part adds
		// nothing.
		AboutActivity.Append(aboutText,"\n\n", FileUtils.readTextFile("am_about.txt"), "");

		TextView ver = (TextView)sv.findViewById(R.id.Version);

		if (ver != null)
	    {
		  ver.setText (aboutText);
		  ver.setTextColor (amApp.getConfigValues().appTextColor());
	    }

		TextView cont = (TextView)sv.findViewById(R.id.Content);

		if (cont != null)
	    {
		  cont.setAutoLinkMask(Linkify.ALL);
		  cont.setTextColor (amApp.getConfigValues().appTextColor());
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Returns true for every item, so items outside group 0 are also reported as handled
	    // without closing the screen.
	    if (item.getGroupId() == 0)
	    	finish();

	    return true;
	}

	public static String getAppInfo()
	{
		final AndroidAirMobilityApplication amApp = CustomApplication.getAmApplication();
		final Context context = CustomApplication.getAppContext();

		String welc = amApp.getConfigValues().getValue("welcomeText");

		// The welcome text uses '|' to mark line breaks, so each one becomes a newline before the
		// other lines are added.
		StringBuffer appInfo = new StringBuffer (StringUtils.strReplace(welc,"|","\n"));

		AboutActivity.Append(appInfo,"\n",context.getString(R.string.version), ": ");
		appInfo.append (CustomApplication.getAmApplication().getClientVersion());

		String userId = amApp.getClientIdentifier();

		if (!StringUtils.isEmpty(userId))
		{
			AboutActivity.Append (appInfo,"\n", context.getString(R.string.id_prompt), ": ");
			appInfo.append (userId);
		}
		
		if (!StringUtils.isEmpty(AndroidServerUtils.lastCountryName))
		{
		  AboutActivity.Append (appInfo,"\n", context.getString(R.string.Country), ": ");
		  appInfo.append (AndroidServerUtils.lastCountryName);
	    }

		AboutActivity.Append (appInfo,"\n", context.getString(R.string.model_prompt), ": ");
		appInfo.append (android.os.Build.MODEL);

		AboutActivity.Append (appInfo,"\n", context.getString(R.string.os_version_prompt), ": ");
		appInfo.append (android.os.Build.VERSION.RELEASE);
		
        // If building the URI throws, the server prompt has already been appended and stays with
        // nothing after it. getHost gives only the host part, without scheme, port or path.
        if (!CustomApplication.getAmApplication().isQATestId())
        {
		  try
		  {
			AboutActivity.Append (appInfo,"\n", context.getString(R.string.server), ": ");
					    		        	  
			String urlPath = CustomApplication.getAmApplication().getServerUrl(false);
			
			URI serverUri = new URI(urlPath);
  		    String hostName = serverUri.getHost();
     	    appInfo.append(hostName);
		  } 
		  catch (Exception ex) {}
		}
		
		return appInfo.toString();
	}
}
