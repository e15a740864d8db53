/*
 * Binds notification entries to RecyclerView rows, showing each entry's title, content and
 * formatted timestamp, with the title bold while the entry is flagged new. The adapter holds the
 * caller's list by reference, so removeItem and restoreItem change that same list, and getData
 * returns it. Removing at a position and later restoring the same item at that position puts the
 * list back as it was, and each step plays the matching row animation.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.storage.NotificationItemIndex;
import com.lorvafen.airmobility.client.utils.DateUtils;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.MyViewHolder> {
    /**
     * Same list object the constructor received until clear swaps in a new one; changes made to it
     * from outside are not announced to the RecyclerView.
     */
    private ArrayList<NotificationItemIndex> data;


    public NotificationsAdapter(ArrayList<NotificationItemIndex> data) {
        this.data = data;
    }

    /**
     * Replaces the list rather than emptying it, so the list passed to the constructor keeps its
     * entries and getData returns the new empty list afterwards.
     */
    public void clear() {
        data = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notifications_item_view, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        NotificationItemIndex dataItem = data.get(position);
            holder.mTitle.setText(dataItem.m_Title);
            // The style is set on every bind because holders are recycled; without the NORMAL
            // branch a reused row could stay bold.
            holder.mTitle.setTypeface(null, dataItem.m_IsNew ? Typeface.BOLD: Typeface.NORMAL);
            holder.mSubtitle.setText(dataItem.m_Content);
            holder.mDate.setText(DateUtils.getDisplayDateTimeString(dataItem.m_Timestamp));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void removeItem(int position) {
        data.remove(position);
        // notify the item removed by position
        // to perform recycler view delete animations
        // NOTE: don't call notifyDataSetChanged()
        notifyItemRemoved(position);
    }

    /**
     * position must lie between 0 and the current size inclusive, or ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    public void restoreItem(NotificationItemIndex item, int position) {
        data.add(position, item);
        // notify item added by position
        notifyItemInserted(position);
    }

    public ArrayList<NotificationItemIndex> getData() {
        return data;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mSubtitle;
        private TextView mDate;
        RelativeLayout relativeLayout;

        public MyViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.Title);
            mSubtitle = view.findViewById(R.id.Subtitle);
            mDate = view.findViewById(R.id.Date);
        }
    }
}
