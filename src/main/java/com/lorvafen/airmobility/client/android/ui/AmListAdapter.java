/*
 * Backs a ListView with an in-memory list of strings, and each row is a single TextView inflated
 * from the layout resource given at construction. A row gets the app's configured text color, and
 * the optional text size, only when it is first inflated. Every bound row is tagged "lv_" plus its
 * position. updateItemDisplay uses that tag to find the on-screen row and change its text in the
 * same call that replaces the backing entry.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvafen.airmobility.client.android.CustomApplication;

import java.util.ArrayList;
import java.util.List;

public class AmListAdapter extends BaseAdapter implements ListAdapter {
    protected Context m_context;
    protected int m_iTextViewResource;
    protected Float m_textSizeFloat;
    /**
     * Starts empty, so the two-argument constructor gives an adapter with no rows until add is
     * called.
     */
    protected List<String> m_list = new ArrayList<String>();

    public AmListAdapter(Context iContext, int iTextViewResource) {
        super();

        m_context = iContext;
        m_iTextViewResource = iTextViewResource;
    }

    public AmListAdapter(Context iContext, int iTextViewResource, String[] iListText) {
        super();

        m_context = iContext;
        m_iTextViewResource = iTextViewResource;

        // Copies each string in array order; the array itself is not kept.
        for (int xListPos = 0; xListPos < iListText.length; xListPos++)
            this.m_list.add(iListText[xListPos]);
    }

    public AmListAdapter(Context iContext, int iTextViewResource, List iListText) {
        super();

        m_context = iContext;
        m_iTextViewResource = iTextViewResource;

        // Copies the caller's elements into this adapter's own list, so later changes to the
        // caller's list do not show here.
        m_list.addAll(iListText);
    }

    /**
     * Only rows inflated after this call get the size, because getView applies it only when no
     * recycled view is passed in.
     */
    public void setTextSize(float textSize) {
        this.m_textSizeFloat = new Float(textSize);
    }

    /**
     * No change notification is sent here, so a visible list shows the new row only once the
     * adapter is notified.
     */
    public void add(String iText) {
        this.m_list.add(iText);
    }

    public void updateItemDisplay(int iListPos, String iText, ListView iListView) {
        // Replaces the entry only when the position exists. For example, with 3 items position 3
        // is skipped, but the view lookup below still runs.
        if (m_list.size() > iListPos) {
            m_list.remove(iListPos);
            m_list.add(iListPos, iText);
        }

        // Finds the row only while it is bound on screen with this position's tag. A row that has
        // scrolled off returns null and is left alone.
        TextView xListViewItem = (TextView) iListView.findViewWithTag("lv_" + Integer.toString(iListPos));
        if (xListViewItem != null)
            xListViewItem.setText(iText);
    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(int iIndex) {
        return m_list.get(iIndex);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Text color and size are set only on this first-inflation path, and recycled views keep
        // what they were given then.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView textView = (TextView) inflater.inflate(m_iTextViewResource, null);
            v = textView;

            textView.setText(m_list.get(position));
            textView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());

            if (m_textSizeFloat != null) {
                textView.setTextSize(m_textSizeFloat.floatValue());
            }
        }
        ((TextView) v).setText(m_list.get(position));
        // Rewritten on every bind so a recycled view carries its new position, which is the tag
        // updateItemDisplay searches for.
        v.setTag("lv_" + Integer.toString(position));

        return (v);
    }

}
