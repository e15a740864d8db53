package com.lorvafen.airmobility.client.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorvafen.airmobility.client.android.storage.NewsItemStore;
import com.lorvafen.airmobility.client.android.storage.ResourceUsageStore;
import com.lorvafen.airmobility.client.android.ui.NewsListItem;
import com.lorvafen.airmobility.client.android.ui.NewsListItemAdapter;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.storage.AirMobilityNewsItemIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the news items from NewsItemStore, skipping category entries, inside the ListView set up
 * by IconListActivity. Each row is built from the same fields that NewsItemActivity uses for its
 * header. Tapping a row records a usage for it and opens NewsItemActivity with the row's id as a
 * string extra.
 */
public class NewsListActivity extends IconListActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// With clipping off, rows scroll through the top padding instead of being cut off at its
		// edge.
		m_RootListView.setClipToPadding(false);
        
    	// Add some padding at the top of the list
    	float density = getResources().getDisplayMetrics().density;
    	// Converts 16 dp to pixels, rounded to nearest: density 2.0 gives 16*2+0.5 = 32.5,
    	// truncated to 32; density 1.5 gives 24.5, truncated to 24.
    	int horizontalActionBarPadding = (int) (16 * density + 0.5f);
    	m_RootListView.setPadding(0, horizontalActionBarPadding,0,0);
		
    	updateData();
	}
	
	private void updateData()
	{
    	// Get an array to hold the list item data that will be displayed by the adapter
		List<NewsListItem> newsListItems = new ArrayList<NewsListItem>();
    	
    	NewsItemStore store = new NewsItemStore(this);
        // Unlike NewsItemActivity, no item id is passed to the store here.
        List<AirMobilityNewsItemIndex> recordDataCollection = store.getCollection(null);
        if (recordDataCollection != null && !recordDataCollection.isEmpty()) 
        {
        	for (int i = 0; i < recordDataCollection.size(); i++)
        	{
        		AirMobilityNewsItemIndex recordData = recordDataCollection.get(i);
        		if (recordData.m_bCategory)
        			continue;
				int iIconId = IconUtils.SmallNewsCategoryToIconId((int) recordData.m_CategoryID);
                // The category icon is the default; a non-zero m_IconId overrides it by indexing
                // iconIdNumbers.
                if (recordData.m_IconId != 0)
					iIconId = IconUtils.iconIdNumbers[(int)recordData.m_IconId];
    			newsListItems.add(new NewsListItem(recordData.m_Title, recordData.m_Subtitle, "n" + Long.toString(recordData.m_ItemId), recordData.m_ItemId, DateUtils.LongToDate(recordData.m_Timestamp), iIconId, recordData.m_Subject, recordData.m_Source, recordData.m_IconColor));
        	}
        }

	    m_RootListView.setAdapter(new NewsListItemAdapter(this, newsListItems, false));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The adapter's items are NewsListItem objects
        NewsListItem newsListItem = (NewsListItem) parent.getItemAtPosition(position);
        // Usage is recorded under the item id with the "news" type before the item screen opens.
        ResourceUsageStore.incrementUsage(this, Long.toString(newsListItem.Id), "news", new Date(), true);
        Intent appIntent = new Intent(Intent.ACTION_MAIN);
        // The id travels as a string; NewsItemActivity parses it back to a long.
        appIntent = new Intent(this, NewsItemActivity.class);
        appIntent.putExtra("id", Long.toString(newsListItem.Id));
        startActivity(appIntent);
	}
}
