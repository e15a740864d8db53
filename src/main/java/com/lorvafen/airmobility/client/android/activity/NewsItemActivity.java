package com.lorvafen.airmobility.client.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.storage.NewsItemStore;
import com.lorvafen.airmobility.client.android.ui.ImageResourceView;
import com.lorvafen.airmobility.client.android.ui.NewsListItem;
import com.lorvafen.airmobility.client.android.ui.NewsListItemAdapter;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.storage.AirMobilityNewsItemIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;
import com.lorvafen.airmobility.client.utils.LongUtils;

import java.util.List;

/**
 * Shows one news item chosen by the "id" intent extra: it parses the id, loads entries from
 * NewsItemStore and fills the inflated layout from the first entry that is not a category. The
 * title goes to the app bar, the image is looked up by the "n"-prefixed item id, header fields are
 * formatted through NewsListItemAdapter, and the body text is shown with links made clickable. If
 * no such entry is returned, the layout keeps its inflated content.
 */
public class NewsItemActivity extends CustomActivity 
{
    
	private ScrollView m_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setHomeButtonEnabled(true);
    	
    	Intent intent = getIntent();
        String value = intent.getStringExtra("id");

		m_layout = (ScrollView)getLayoutInflater().inflate(R.layout.activity_newsitem, null);
		setContentView(m_layout);
		m_layout.setBackgroundColor(CustomApplication.getAmApplication().getConfigValues().appBackgroundColor());
		
		NewsItemStore store = new NewsItemStore(this);
        // An id that cannot be parsed becomes -1 before the lookup.
        List<AirMobilityNewsItemIndex> recordDataCollection = store.getCollection(LongUtils.tryParseLong(value, -1L));    
        
        // See if we got the requested record in the collection
        if (recordDataCollection != null && !recordDataCollection.isEmpty()) 
        {
        	for (int i = 0; i < recordDataCollection.size(); i++)
        	{
        		AirMobilityNewsItemIndex recordData = recordDataCollection.get(i);
        		// Category entries are skipped; the loop stops after the first real item.
        		if (recordData.m_bCategory)
        			continue;

                getSupportActionBar().setTitle(recordData.m_Title);
                ImageResourceView iv = (ImageResourceView)m_layout.findViewById(R.id.imageView);
                if (iv != null) {
    	    		iv.setAdjustViewBounds(true);
    	    		iv.setResourceImageId("n" + recordData.m_ItemId);
                }

				// The category icon is the default; a non-zero m_IconId overrides it by indexing
				// iconIdNumbers.
				int iIconId = IconUtils.SmallNewsCategoryToIconId((int) recordData.m_CategoryID);
                if (recordData.m_IconId != 0)
					iIconId = IconUtils.iconIdNumbers[(int)recordData.m_IconId];

                NewsListItem newsItem = new NewsListItem(recordData.m_Title, recordData.m_Subtitle, "n" + Long.toString(recordData.m_ItemId), recordData.m_ItemId, DateUtils.LongToDate(recordData.m_Timestamp), iIconId, recordData.m_Subject, recordData.m_Source, recordData.m_IconColor);
                // Reuses the list adapter's formatting so header fields look as they do in
                // NewsListActivity, writing into this layout instead of a list row.
                NewsListItemAdapter.formatNewsText(newsItem, m_layout, false);

        		TextView title = (TextView)m_layout.findViewById(R.id.Content);
        		if (title != null) {
                    // Set the text color of the TextView in the ListItem
                    title.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                    // Apply link mask for web URLs, e-mail addresses, phone numbers and map addresses
                	title.setAutoLinkMask(Linkify.ALL);
                	// The link mask is applied when text is set, which is why it is set first; web
                	// addresses, e-mail addresses, phone numbers and map addresses become links.
                	title.setText(recordData.m_Text);
        		}
   			
    			break;
        	}
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Any menu item, including the up button, closes the screen.
		finish();
		return true;
	}
}
