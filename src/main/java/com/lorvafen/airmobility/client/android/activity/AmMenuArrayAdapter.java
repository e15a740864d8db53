/*
 * Each time the adapter hands out a view, it records that view under its position, so
 * getPopulatedView can later return the last view given for that position. Entries are only ever
 * added or overwritten, never removed, for the life of the adapter.
 */
package com.lorvafen.airmobility.client.android.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This class is a derived ArrayAdapter that maintains a map of the created/populated views by position/index
 */

public class AmMenuArrayAdapter<T> extends ArrayAdapter<T>
{
	/**
	 * Since ArrayAdapter may reuse a convertView, the same view object can end up stored under
	 * several positions.
	 */
	private Map<Integer, View> m_viewMap = new HashMap<Integer, View>();

	public AmMenuArrayAdapter (Context context, int resource)
	{
		super (context, resource);
	}

	public AmMenuArrayAdapter (Context context, int resource, int textViewResourceId)
	{
		super (context, resource, textViewResourceId);
	}

	public AmMenuArrayAdapter (Context context, int resource, int textViewResourceId, List<T> objects)
	{
		super (context, resource, textViewResourceId, objects);
	}

	public AmMenuArrayAdapter (Context context, int resource, int textViewResourceId, T[] objects)
	{
		super (context, resource, textViewResourceId, objects);
	}

	public AmMenuArrayAdapter (Context context, int resource, List<T> objects)
	{
		super (context, resource, objects);
	}

	public AmMenuArrayAdapter (Context context, int resource, T[] objects)
	{
		super (context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView (position, convertView, parent);

		m_viewMap.put (new Integer(position), view);

		return view;
	}

	/**
	 * Returns null for any position that getView has not yet been called with.
	 */
	public View getPopulatedView(int pos)
	{
		return m_viewMap.get(new Integer(pos));
	}
}
