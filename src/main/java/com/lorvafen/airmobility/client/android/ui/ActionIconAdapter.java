/*
 * Feeds a RecyclerView with action icons and separator rows built from a list of
 * ActionIconItemIndex entries. Items whose action is "separator" get the separator view type;
 * every other item gets an icon layout chosen by two configuration values, the "msTile" interface
 * style and the "userHomeBarFormat" flag. Binding colours each row from the app colour, the item's
 * own colour and its selected state, and may start a looping colour animation that is kept in the
 * image view's tag so a recycled view can stop it. Taps on an icon go to the ActionIconHandler
 * passed to the constructor.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.storage.ActionIconItemIndex;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;

//---------------------------------------------------------------------------------------
public class ActionIconAdapter extends RecyclerView.Adapter<ActionIconAdapter.ViewHolder>
{
    //---------------------------------------------------------------------------------------
    //---------------- Cell Types and managers
    //---------------------------------------------------------------------------------------

    static final int ICON_TYPE = 0;
    static final int SEPARATOR_TYPE = 1;

    Activity activity = null;
    ActionIconHandler handler = null;

    /**
     * The constructor assigns the caller's list here, so later changes to that list show up after
     * a notify call.
     */
    ArrayList<ActionIconItemIndex>  actionIcons = new ArrayList<ActionIconItemIndex>();

    //---------------------------------------------------------------------------------------
    //---------------- Class Methods and support classes
    //---------------------------------------------------------------------------------------

    public ActionIconAdapter(	Activity activity,
                              ActionIconHandler iconHandler,
                              ArrayList<ActionIconItemIndex> icons)
    {
        this.activity = activity;
        this.handler = iconHandler;
        this.actionIcons = icons;

        // useNewUI is set here after its field initializer has already run, since Java runs field
        // initializers before the constructor body whatever their position in the class.
        String interfaceStyle = CustomApplication.getAmApplication().getConfigValues().getValue("interfaceStyle");
        if (!StringUtils.isEmpty(interfaceStyle) && (interfaceStyle.equals("msTile")))
        {
            useNewUI = true;
        }
    }

    public ActionIconItemIndex getItem(int position) {
        return actionIcons.get(position);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Positions past the end of the list fall back to the icon type instead of throwing.
        if (position < actionIcons.size()) {
            return  (actionIcons.get(position).m_Action.equals("separator"))
                    ? SEPARATOR_TYPE
                    : ICON_TYPE;
        }
        return ICON_TYPE;
    }

    //---------------------------------------------------------------------------------------
    //---------------- View Holder
    //---------------------------------------------------------------------------------------

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView textView;
        ImageView imageView, imageView2;
        LinearLayout backgroundBar, action_icon;
        LinearLayout background;

        public ViewHolder(android.view.View itemView)
        {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.name);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            imageView2 = (ImageView) itemView.findViewById(R.id.checkbox);
            backgroundBar = (LinearLayout) itemView.findViewById(R.id.separator);
            action_icon = (LinearLayout) itemView.findViewById(R.id.action_icon);
            background = (LinearLayout) itemView.findViewById(R.id.background);

            action_icon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // getAdapterPosition returns -1 while the adapter is mid-update, so the bounds
                    // check drops taps that land then.
                    int pos = getAdapterPosition();
                    if (pos >= 0 && pos < actionIcons.size())
                    {
                        iconClicked(actionIcons.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    private boolean useNewUI = false;
    /**
     * grayBackground and verticalSpacing are read at create and bind time, so they only affect
     * views created or bound after they are set.
     */
    public boolean grayBackground = false;
    public float verticalSpacing = 0.0f;

    //---------------------------------------------------------------------------------------
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        // Layout choice: with the msTile style an icon row uses action_icon_mstile, or action_bar
        // when userHomeBarFormat is true, and a separator uses home_icon_separator_mstile; without
        // msTile the same choice picks action_icon, action_bar and home_icon_separator.
        boolean showLegacyIcons = CustomApplication.getAmApplication().getConfigValues().getBooleanValue("userHomeBarFormat", false);

        int layout = R.layout.action_bar;

        if (useNewUI)
        {
            layout =
                    (viewType == ICON_TYPE)
                    ? (showLegacyIcons == false ? R.layout.action_icon_mstile : layout)
                    : R.layout.home_icon_separator_mstile;
        } else {
            layout =
                    (viewType == ICON_TYPE)
                            ? (showLegacyIcons == false ? R.layout.action_icon : layout)
                            : R.layout.home_icon_separator;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(layout, viewGroup, false);

        if (viewType == SEPARATOR_TYPE) {
            view.setMinimumHeight(Utils.dpToPx(20));
            // Negative horizontal padding cancels the parent's padding so a separator spans the
            // full width.
            view.setPadding(-viewGroup.getPaddingLeft(), 0, -viewGroup.getPaddingRight(), 0);
        } else {
            // Icon rows are 96dp plus the larger of 14dp and verticalSpacing (in pixels); with
            // verticalSpacing 0 that is 110dp, while legacy rows use a fixed 64dp.
            int minHeight = (int) (Utils.dpToPx(96)+Math.max(Utils.dpToPx(14), verticalSpacing));
            view.setMinimumHeight(showLegacyIcons ? Utils.dpToPx(64) : minHeight);
        }
        return new ViewHolder(view);
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final ActionIconItemIndex item = actionIcons.get(position);
        final boolean isSeparator = item.m_Action.equals("separator");

        if (holder.textView != null) {
            holder.textView.setText(item.m_Name);
        }

        // Image ids outside the iconIdNumbers table fall back to entry 0, so an out-of-range id
        // shows the first icon instead of throwing.
        final int icon_id = item.m_ImageId < 0
                ||   item.m_ImageId >= IconUtils.iconIdNumbers.length
                ?    0 : item.m_ImageId.intValue();

        if (holder.imageView != null) {
            holder.imageView.setImageResource(IconUtils.iconIdNumbers[icon_id]);
        }

        boolean showLegacyIcons = CustomApplication.getAmApplication().getConfigValues().getBooleanValue("userHomeBarFormat", false);

        int appColor = CustomApplication.getAmApplication().getConfigValues().appColor();
        int darkerColor1 = IconUtils.darken(IconUtils.darkenRatio(appColor,0.2),0.1);
        // darkerColor2 is 0, fully transparent, unless legacy icons are on, in which case it is
        // the app colour at 20% alpha; it becomes the icon cell background.
        int darkerColor2 = showLegacyIcons == false ? 0 : IconUtils.setAlpha(appColor, 0.2f);

        int textColor = CustomApplication.getAmApplication().getConfigValues().appTextColor();
        // m_Color is hex without a leading '#', which is always added here; an empty value falls
        // back to the darkened app colour.
        final int menuItemColor = StringUtils.isEmpty(item.m_Color) ? darkerColor1 : Color.parseColor("#"+item.m_Color);

        if (isSeparator)
        {
            // In the msTile style, separators keep the colours of their own layout.
            if (holder.backgroundBar != null && !useNewUI)
            {
                holder.backgroundBar.setBackgroundColor(menuItemColor);
            }
            if (holder.textView != null && !useNewUI)
            {
                Context context = CustomApplication.getAppContext();
                holder.textView.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        }
        else
        {
            int iconColor = menuItemColor;
            // A selected item shows a white icon and white text on the #28B094 background;
            // unselected ones use the item colour on white or, with grayBackground, on #f1f0ee.
            if (item.m_isSelected) iconColor = Color.parseColor("#ffffff");

            if (holder.background != null)
            {
                holder.background.setBackgroundColor(Color.parseColor(item.m_isSelected ? "#28B094" : (grayBackground ? "#f1f0ee" : "#ffffff")));
            }

            if (holder.textView != null)
            {
                holder.textView.setTextColor(item.m_isSelected ? CustomApplication.getAppContext().getResources().getColor(R.color.white) : textColor);
            }

            if (useNewUI && holder.imageView2 != null)
            {
                holder.imageView2.setImageResource(item.m_isSelected ? R.drawable.circle_check_dark : 0);
            }

            if (holder.imageView != null)
            {
                // The animation is set up before the static tint; while an animator runs it
                // rewrites the colour filter on each frame, so the tint below only stays when no
                // animation starts.
                animateActionIconAsNeeded(item, holder.imageView);
                holder.imageView.setColorFilter(iconColor);
            }
            holder.action_icon.setBackgroundColor(darkerColor2);
        }
    }

    public void notifyAllItemsChanged() {
        for (int i = 0; i < getItemCount(); i++) {
            // A non-null payload lets the default item animator reuse the same holder, so each row
            // is rebound in place rather than cross-faded with a new view.
            notifyItemChanged(i, new Object());
        }
    }

    //---------------------------------------------------------------------------------------
    private void animateActionIconAsNeeded (final ActionIconItemIndex item, ImageView imageView)
    {
        Object tag = imageView.getTag();

        // Holders are recycled, so an animator left in the tag by an earlier item is stopped and
        // detached first; otherwise its infinite loop would keep recolouring a view that now shows
        // another item.
        if (tag != null)
        {
            if (ObjectAnimator.class.isInstance(tag))
            {
                ObjectAnimator existing = (ObjectAnimator) tag;
                existing.setRepeatCount(0);
                existing.cancel();
                existing.end();
                existing.removeAllListeners();
                existing.setTarget(null);
                imageView.setTag(null);
            }
        }

        String already = CustomApplication.getAmApplication().getConfigValues().getValue("actionIconTapped");

        if (StringUtils.isEmpty(item.m_AnimationStyle)) return;
        // No animation for items without a style, or whose uniqueId occurs as a substring of the
        // "actionIconTapped" config value.
        if (already != null && already.contains(item.uniqueId())) return;

        int appColor = CustomApplication.getAmApplication().getConfigValues().appColor();
        int darkerColor1 = IconUtils.darken(IconUtils.darkenRatio(appColor,0.2),0.1);
        // Animation colours accept hex with or without a leading '#'; the defaults are red and the
        // darkened app colour.
        int sourceColor = !StringUtils.isEmpty(item.m_AnimationColor1) ? Color.parseColor(item.m_AnimationColor1.startsWith("#") ? item.m_AnimationColor1 : "#" + item.m_AnimationColor1) : Color.RED;
        int sourceColor2 = !StringUtils.isEmpty(item.m_AnimationColor2) ? Color.parseColor(item.m_AnimationColor2.startsWith("#") ? item.m_AnimationColor2 : "#" + item.m_AnimationColor2) : darkerColor1;

        // The filter moves from the second colour to the first once per second, restarting each
        // cycle without reversing.
        ObjectAnimator animator = ObjectAnimator.ofArgb(imageView, "colorFilter", sourceColor2, sourceColor);
        animator.setDuration(1000);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setAutoCancel(true);
        animator.start();
        imageView.setTag(animator);
    }

    //---------------------------------------------------------------------------------------
    @Override
    public int getItemCount()
    {
        return actionIcons.size();
    }

    //---------------------------------------------------------------------------------------
    private void iconClicked(ActionIconItemIndex idx)
    {
        handler.takeActionIconAction(idx);
    }
}

//---------------------------------------------------------------------------------------
