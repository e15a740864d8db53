/*
 * Shows CheckInActivity.Attendee items in the platform's single-choice list rows. Each row's text
 * is set to the attendee's Content, with wrap-content height and a little vertical padding.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.lorvafen.airmobility.client.android.activity.CheckInActivity;
import com.lorvafen.airmobility.client.android.utils.Utils;

import java.util.List;

public class AttendeeListAdapter extends ArrayAdapter<CheckInActivity.Attendee> {
    List<CheckInActivity.Attendee> m_List = null;
    /**
     * Must match the layout passed to super, because rows inflated here are looked up by
     * android.R.id.text1 below.
     */
    int layoutResourceId = android.R.layout.simple_list_item_single_choice;

    public AttendeeListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_single_choice);
    }

    public AttendeeListAdapter(Context context, List<CheckInActivity.Attendee> iAttendees) {
        super(context, android.R.layout.simple_list_item_single_choice, iAttendees);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Recycled rows are reused as they are, and only their text and layout settings are
        // rewritten below.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, null);
        }

        CheckInActivity.Attendee xAttendee = getItem(position);

        // A null item leaves the row untouched, so a recycled row keeps whatever it showed before.
        if (xAttendee != null) {
            CheckedTextView cbr = (CheckedTextView) row.findViewById(android.R.id.text1);

            if (cbr != null) {
                ViewGroup.LayoutParams vglp = cbr.getLayoutParams();
                if (vglp == null)
                    vglp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Forces wrap-content height so that rows with long, wrapping names grow instead
                // of being cut off.
                vglp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                cbr.setLayoutParams(vglp);

                // The value from Utils.dpToPx(3) is used as top and bottom padding, and left and
                // right padding are zero.
                int pad = Utils.dpToPx(3);
                cbr.setPadding(0, pad, 0, pad);

                cbr.isChecked();
                cbr.setText(xAttendee.Content);
            }
        }

        return row;
    }
}
