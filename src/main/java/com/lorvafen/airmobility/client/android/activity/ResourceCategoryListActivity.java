/*
 * Builds a list of top-level resource categories that hold at least one resource not marked as
 * deleting, either directly or through a child category, and opens a category page when one is
 * tapped. onCreate calls updateContent once. updateContent marks the category ids that own live
 * resources, passes those marks up to parent ids, and then lists only the marked root categories.
 * onItemClick sends the tapped item's id on to ResourceCategoryActivity. onActivityResult closes
 * this list for one specific reply from a child screen.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.storage.ResourceCategoryStore;
import com.lorvafen.airmobility.client.android.storage.ResourceStore;
import com.lorvafen.airmobility.client.android.ui.IconTwoLineListAdapter;
import com.lorvafen.airmobility.client.android.ui.IconTwoLineListItem;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceCategoryIndex;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResourceCategoryListActivity extends IconListActivity {

	/**
	 * Returns the instance held statically by CustomApplication.
	 */
	public AndroidAirMobilityApplication getAmApplication() {
		CustomApplication app = (CustomApplication)getApplication();
		return CustomApplication.getAmApplication();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		updateContent();
		
	}
	
	private void updateContent() {

		List<IconTwoLineListItem>  tempList = new ArrayList<IconTwoLineListItem>();
		List<AirMobilityResourceCategoryIndex> catList = new ResourceCategoryStore(this).getResourceCategoryCollection();
		// Keys are category ids that count as non-empty. Every value is true, and only key
		// presence is ever checked.
		Map<Long, Boolean> map = new HashMap<Long, Boolean>();
	    
		List<AirMobilityResourceIndex> resourceList = (new ResourceStore(this)).getResourceCollection(null);
		if (resourceList != null) {
	    	Iterator<AirMobilityResourceIndex> itr = resourceList.iterator();
	    	while (itr.hasNext()) {
	    		AirMobilityResourceIndex item = itr.next();
	    		// Resources that are being deleted do not make their category visible.
	    		if(!item.is_deleting)
	    		{
	    			map.put(new Long(item.category_id), true);
	    		}
	    	}
		}
			
		if (catList != null) {
	    	Iterator<AirMobilityResourceCategoryIndex> itr = catList.iterator();
	    	while (itr.hasNext()) {
	    		AirMobilityResourceCategoryIndex item = itr.next();
	    		// Single pass in catList order: a mark climbs more than one level only when a
	    		// child category comes after its own marked child in the list. For example, with G
	    		// under C under R, the order G, C marks R, but the order C, G leaves R unmarked.
	    		if(item.getParentId() != 0 && map.containsKey(new Long(item.getId())))
	    		{
	    			map.put(new Long(item.getParentId()), true);
	    		}
	    	}
		}
			
		if(catList != null && !catList.isEmpty()) {
			for(int i=0; i<catList.size(); ++i) {

				AirMobilityResourceCategoryIndex item = catList.get(i);
				// A parent id of zero or less counts as a root. Roots with no mark, either direct
				// or passed up from a child, are left out.
				if(item.getParentId() <= 0 && map.containsKey(new Long(item.getId())))
				{
					// The icon is chosen from the category id narrowed to int, and item.getId()
					// becomes the row's Id that onItemClick reads back.
					tempList.add(new IconTwoLineListItem(item.getTitle(),
					getString(R.string.resource_category),
					false, IconUtils.ResourceCategoryToIconId((int)item.getId()), item.getId(), null, false, null));
				}
			}
		}

		m_RootListView.setAdapter(new IconTwoLineListAdapter(this,tempList));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request 103 returning result code 2 closes this list as well. Every other result is
		// ignored.
		if(requestCode == 103 && resultCode == 2) {
			finish();
			return;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {

		IconTwoLineListItem item = (IconTwoLineListItem)l.getItemAtPosition(position);

		// Launch resource category page

		Intent resourceCategoryIntent = new Intent(Intent.ACTION_MAIN);
		resourceCategoryIntent = new Intent(this, ResourceCategoryActivity.class);

		// The id is sent as a decimal string under the key "id", not as a long extra.
		resourceCategoryIntent.putExtra("id",Long.toString(item.Id));

		startActivity(resourceCategoryIntent);	
		
	}
}
