package com.lorvafen.airmobility.client.android.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.form.AirMobilityForm;
import com.lorvafen.airmobility.client.form.FormInitListener;

import java.lang.reflect.Method;

/**
 * Base for screens built around one full-screen ListView: onCreate creates the list, sets the
 * app-bar title from the "title" extra or the app title with an up button, and registers this
 * activity as the click listener. Subclasses fill m_RootListView with an adapter and implement
 * onItemClick.
 */
public abstract class IconListActivity extends CustomActivity implements FormInitListener, AdapterView.OnItemClickListener {

	protected ListView		 	m_RootListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String sTitle = null;
		if (extras != null) {
			sTitle = extras.getString("title");
		}
		String sAppBarTitle = sTitle;
		if (sAppBarTitle == null)
	    	sAppBarTitle = getString(R.string.appTitle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setHomeButtonEnabled(true);
    	getSupportActionBar().setTitle(sAppBarTitle);
		
		// Create the base ListView to contain this activity's content
		m_RootListView = new ListView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_RootListView.setLayoutParams(lp);
		// A null divider removes the lines drawn between rows.
		m_RootListView.setDivider(null);
		m_RootListView.setOnItemClickListener(this);		
		m_RootListView.addFooterView(new View(this));
    	
		m_RootListView.setBackgroundColor(CustomApplication.getAmApplication().getConfigValues().appBackgroundColor());
		setContentView(m_RootListView);		
	}

	@Override
    public void beforeInitialize(AirMobilityForm form) {};

    protected void safeInvalidateOptionsMenu() {
        // Trigger newer API call with reflection for backwards compatibility
        try {
            // Looked up by reflection so the call is made only where the method exists; otherwise
            // getMethod throws and the error is ignored.
            Method method = this.getClass().getMethod("invalidateOptionsMenu", (Class<?>[]) null);
            if (method != null) {
                method.invoke(this, (Object[]) null);
            }
        } catch (Throwable ignored) { }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items in group 0 close the screen; true is returned for every item, marking it handled.
		if (item.getGroupId() == 0) {
    		finish();
		}
		return true;
  	}	
}
