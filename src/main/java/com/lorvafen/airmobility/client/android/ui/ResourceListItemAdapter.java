/*
 * Renders ResourceListItem rows in a ListView from one layout that holds both a separator block
 * and a content block, showing one and hiding the other for each item. Rows are reused through
 * convertView, so each branch sets the visibility of both blocks and every field it shows,
 * overwriting whatever an earlier item left there. Title and subtitle colors are read from the
 * application's config values on every bind.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;

import java.util.List;

// Custom array adapter that provides specialized rendering for a ListView of normal list items, separator items, and 'two line' list items.
public class ResourceListItemAdapter extends ArrayAdapter<ResourceListItem> {

    public ResourceListItemAdapter(Context context) {
        super(context, R.layout.icon_two_line_separator_list_on_off);
    }

    public ResourceListItemAdapter(Context context, List<ResourceListItem> objects) {
        super(context, R.layout.icon_two_line_separator_list_on_off, objects);
    }

    /**
     * When convertView is null a new row is inflated from R.layout.xicon_two_line_separator_list
     * without a parent; otherwise the old row is refilled in place.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        if (convertView != null) {
            v = convertView;
        } else {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.xicon_two_line_separator_list, null);
        }
        ResourceListItem i = getItem(position);
        if (i != null) {
            LinearLayout rlSeparator = v.findViewById(R.id.separator);
            ConstraintLayout contentLayout = v.findViewById(R.id.content);
            Switch aSwitch = v.findViewById(R.id.switch1);
            // Zeroing the width of switch1 leaves the toggle in the layout but gives it no room in
            // the row.
            if (aSwitch != null) {
                ViewGroup.LayoutParams params = aSwitch.getLayoutParams();
                params.width = 0;
                aSwitch.setLayoutParams(params);
            }
            // A separator uses only Title; Subtitle, Id, IconResourceId and lineBelow are ignored
            // for it.
            if (i.bSeparator) {
                contentLayout.setVisibility(View.GONE);
                rlSeparator.setVisibility(View.VISIBLE);
                TextView txtSeparator = v.findViewById(R.id.separatorText);
                if (txtSeparator != null) {
                    txtSeparator.setText(i.Title);
                }
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                rlSeparator.setVisibility(View.GONE);
                TextView txtTitle = v.findViewById(R.id.Title);
                TextView txtSubtitle = v.findViewById(R.id.Subtitle);
                ImageView ivIcon = v.findViewById(R.id.imageView);

                if (txtTitle != null) {
                    txtTitle.setText(i.Title);
                    txtTitle.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                }
                if (txtSubtitle != null) {
                    txtSubtitle.setText(i.Subtitle);
                    txtSubtitle.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                }
                if (ivIcon != null) {
                    ivIcon.setImageResource(i.IconResourceId);
                }
                View mylinedivider = v.findViewById(R.id.horizontalLine);

                // lineBelow shows or hides the divider through alpha, 1 or 0, so the divider keeps
                // its space in the layout either way.
                if(mylinedivider !=null)
                    mylinedivider.setAlpha(i.lineBelow ? 1: 0);
            }

        }
        return v;
    }
}
