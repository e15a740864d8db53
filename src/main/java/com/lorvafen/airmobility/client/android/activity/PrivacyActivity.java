/*
 * Shows the privacy text as a local asset page inside the reused about layout. Both text views of
 * that layout are hidden. A WebView with JavaScript disabled is added to the layout's container
 * and loads the asset file named by the privacy_file string resource.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;

public class PrivacyActivity extends CustomActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ScrollView layout = (ScrollView) getLayoutInflater().inflate(R.layout.activity_about, null);
		setContentView(layout);
        layout.setBackgroundColor(CustomApplication.getAmApplication().getConfigValues().appBackgroundColor());

        // Version
        TextView textView = (TextView) layout.findViewById(R.id.Version);
        if (textView != null) {
            // The web view takes the place of the layout's version and content views, so both are
            // hidden, though their text colour is still set from the config.
            textView.setVisibility(View.GONE);
            textView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
        }

        // Text
        textView = (TextView) layout.findViewById(R.id.Content);
        if (textView != null) {
            textView.setVisibility(View.GONE);
            textView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
        }

        // Web View
        LinearLayout webViewParent = (LinearLayout) layout.findViewById(R.id.layout_container);
        if (webViewParent != null) {
            WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(false);

            webView.loadUrl("file:///android_asset/" + getResources().getString(R.string.privacy_file));
            webViewParent.addView(webView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Group 0 items, such as the up button, close the screen; every item is reported as
        // handled.
        if (item.getGroupId() == 0) {
            // On Back, we just finish
            finish();
        }

        return true;
    }
}
