/*
 * Fills news list rows from NewsListItem objects. The constructors read the interfaceStyle config
 * once to decide whether the msTile big layout is used. getView picks a small or big layout, sizes
 * the embedded ImageResourceView and points it at the item's image, then formatNewsText sets
 * texts, colours and visibility. formatNewsText is static and null-checks each view, so it works
 * with any of the three row layouts.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.utils.DateUtils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.List;

public class NewsListItemAdapter extends ArrayAdapter<NewsListItem> {

    /**
     * Selects the compact row layout and a 72 dp image; it takes precedence over useNewUI.
     */
    private boolean smallView = false;
    private Boolean useNewUI = false;

    public NewsListItemAdapter(Context context, int resource, boolean iSmallView) {
        super(context, resource);
        smallView = iSmallView;
        String uiParam = CustomApplication.getAmApplication().getConfigValues().getValue("interfaceStyle");
        // True only for the exact value "msTile"; a missing or empty value keeps the standard big
        // layout.
        useNewUI = !StringUtils.isEmpty(uiParam) && uiParam.equals("msTile");
    }

    public NewsListItemAdapter(Context context, List<NewsListItem> items, boolean iSmallView) {
        super(context, R.layout.news_list_item_big, items);
        smallView = iSmallView;
        String uiParam = CustomApplication.getAmApplication().getConfigValues().getValue("interfaceStyle");
        useNewUI = !StringUtils.isEmpty(uiParam) && uiParam.equals("msTile");

    }

    /**
     * Any view lookup may return null, so fields missing from a layout are skipped rather than
     * failing.
     */
    static public void formatNewsText(NewsListItem item, View v, boolean smallView) {
        TextView titleView = (TextView)v.findViewById(R.id.Title);
        TextView subTitleView = (TextView)v.findViewById(R.id.Subtitle);
        TextView dateView = (TextView)v.findViewById(R.id.Date);
        TextView sourceView = (TextView)v.findViewById(R.id.source);
        View subjectArea = v.findViewById(R.id.subject_area);
        TextView subjectView = (TextView)v.findViewById(R.id.subject);
        LinearLayout iconLine = (LinearLayout)v.findViewById(R.id.icon_line);
        ImageView iconView = (ImageView)v.findViewById(R.id.iconView);

        if (subjectArea != null && subjectView != null)
        {
            // The subject area collapses for an empty subject, but the text is still set either
            // way.
            if (StringUtils.isEmpty(item.subject))
                subjectArea.setVisibility(View.GONE);
            else
                subjectArea.setVisibility(View.VISIBLE);
            subjectView.setText(item.subject);
            subjectView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
        }

        if (titleView != null) {
            titleView.setText(item.Title);
            titleView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
        }

        if (subTitleView != null)
        {
            subTitleView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());

            subTitleView.setText(item.Subtitle);
            subTitleView.setVisibility(StringUtils.isEmpty(item.Subtitle) ? View.GONE : View.VISIBLE);
        }

        // Counts the visible parts of the icon line: icon, source and date.
        int iconsVisible = 0;
        if (iconLine != null)
        {
            if (iconView != null)
            {
                if ( item.IconResourceId != 0 )
                {
                    iconView.setImageResource(item.IconResourceId);
                    iconView.setVisibility(View.VISIBLE);
                    IconUtils.darken(IconUtils.darkenRatio(CustomApplication.getAmApplication().getConfigValues().appColor(), 0.2), 0.10);

                    if (!StringUtils.isEmpty(item.iconColor))
                    {
                        // The stored colour omits the leading '#'; for example, "FF0000" becomes
                        // "#FF0000" before parsing.
                        iconView.setColorFilter(Color.parseColor("#" + item.iconColor));
                    }

                    iconsVisible++;
                }
                else
                {
                    iconView.setVisibility(View.GONE);
                }
            }

            if (sourceView != null && !StringUtils.isEmpty(item.source))
            {
                sourceView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                sourceView.setText(item.source);
                sourceView.setVisibility(View.VISIBLE);
                iconsVisible++;
            }
            else if (sourceView != null)
            {
                sourceView.setVisibility(View.GONE);
            }


            if (dateView != null)
            {
                dateView.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
                dateView.setText(DateUtils.getDisplayDateTimeString(item.Timestamp));
                dateView.setVisibility(View.VISIBLE);
                // The date counts whenever its view exists, so in a layout with a date view the
                // icon line always shows.
                iconsVisible++;
            }


            // The whole line is hidden only when none of icon, source or date is shown.
            iconLine.setVisibility(iconsVisible > 0 ? View.VISIBLE : View.GONE);
        }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row already has the layout for this adapter's fixed flags, so a new one is
        // inflated only when none is passed in.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(smallView ? R.layout.news_list_item : (useNewUI ? R.layout.news_list_item_big_mstile : R.layout.news_list_item_big), null);
        }

        NewsListItem i = getItem(position);

        if (i != null) {
            ImageResourceView imageView = (ImageResourceView)v.findViewById(R.id.imageView);
            if (imageView != null)
            {
                // Row image heights are 72 dp for the small view, 180 dp for msTile and 200 dp
                // otherwise.
                if (smallView)
                    imageView.setHeightDP(72);
                else
                    imageView.setHeightDP(useNewUI ? 180 : 200);
                // News images are indexed under "n" plus the item id; for example, id 42 gives
                // "n42".
                imageView.setResourceImageId("n" + i.Id);
            }

            if (useNewUI)
            {
                formatNewsText(i, v, smallView);
            }
            else
            {
                formatNewsText(i, v, smallView);
            }
        }

        return v;
    }
}
