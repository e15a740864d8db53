package com.lorvafen.airmobility.client.android.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.lorvafen.airmobility.client.android.CustomApplication;

public class CustomActivity extends AppCompatActivity
{
	protected int appColor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		updateAppColor();
	}

	/**
	 * Re-reads the configured app colour and paints the action bar with it.
	 */
	protected void updateAppColor()
	{
		appColor = CustomApplication.getAmApplication().getConfigValues().appColor();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setBackgroundDrawable(new ColorDrawable(appColor));
	}
}
