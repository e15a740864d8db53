package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds IconifiedTextView rows in code instead of inflating a layout.
 */
public class IconifiedTextListAdapter extends BaseAdapter {

	/** Remember our context so we can use it when constructing views. */
	private Context mContext;

	private List<IconifiedText> mItems = new ArrayList<IconifiedText>();

	public IconifiedTextListAdapter(Context context) {
		mContext = context;
	}

	/** Add an IconifiedText to the ListAdapter **/
	public void addItem(IconifiedText it) {
		mItems.add(it);
	}
	
	/** Associate the given List of Items with this ListAdapter*/
	public void setListItems(List<IconifiedText> list) {
		// The given list is kept, not copied, so later changes to it show in the adapter.
		mItems = list;
	}
	
	@Override
	/** @return The number of items in the list. */
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	/** Use the array index as a unique id. */
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when it moves.
		return position;
	}

	/** @return Always false: not every item in the list is selectable. */
	public boolean areAllItemsSelectable() {
		return false;
	}

	/** @return True if the specified item is selectable. */
	public boolean isSelectable(int position) {
		return ((IconifiedText) mItems.get(position)).isSelectable();
	}

	/** Make a view to hold each row. */
	public View getView(int position, View convertView, ViewGroup parent) {
		IconifiedTextView btv;
		 if (convertView == null) {
			// A new view takes its text and icon from the item. A recycled view has both reset
			// below, so no content from an old row remains.
			btv = new IconifiedTextView(mContext, mItems.get(position));
		 } else {

			 btv = (IconifiedTextView) convertView;			 			 
			 btv.setText(mItems.get(position).getText());
			 btv.setIcon(mItems.get(position).getIcon());
		 }
		return btv;
	}
}
