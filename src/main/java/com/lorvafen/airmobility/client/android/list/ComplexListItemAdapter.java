package com.lorvafen.airmobility.client.android.list;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.activity.ResourceCategoryActivity;
import com.lorvafen.airmobility.client.android.utils.FileUtils;
import com.lorvafen.airmobility.client.list.ListItem;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;

/**
 * Rows of a complex multi-list: a check box, and when the item has them a count editor, a scale
 * and a resource button. The rows edit the ListItems that getComplexContent writes out.
 */
public class ComplexListItemAdapter extends ArrayAdapter<ListItem>
{
    // The adapter does not see the field's scaleMinimum/scaleMaximum, so it uses their defaults.
    private static final int SCALE_MIN = 1;
    private static final int SCALE_MAX = 5;

    public ComplexListItemAdapter (Context p_context, ArrayList<ListItem> p_items)
    {
       super (p_context, 0, p_items);
    }

    @Override
    public View getView (int p_iPosition, View p_convertView, ViewGroup p_parent)
    {
       final Context context = getContext();
       final ListItem item = getItem(p_iPosition);
       int textColor = CustomApplication.getAmApplication().getConfigValues().appTextColor();

       LinearLayout row = new LinearLayout(context);
       row.setOrientation(LinearLayout.VERTICAL);
       if (item == null)
          return row;

       CheckBox checkBox = new CheckBox(context);
       checkBox.setText(item.getDisplayText());
       checkBox.setTextColor(textColor);
       checkBox.setChecked(item.m_setChecked);
       checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton button, boolean isChecked) {
             item.m_setChecked = isChecked;
          }
       });
       row.addView(checkBox);

       if (item.m_count != null)
       {
          LinearLayout countRow = new LinearLayout(context);
          countRow.setGravity(Gravity.CENTER_VERTICAL);
          TextView label = new TextView(context);
          label.setText(StringUtils.isEmpty(item.m_countText) ? "" : item.m_countText);
          label.setTextColor(textColor);
          countRow.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          final TextView countView = new TextView(context);
          countView.setText(Long.toString(item.m_setCount));
          countView.setTextColor(textColor);
          countView.setGravity(Gravity.CENTER);
          countView.setMinEms(3);
          Button minus = new Button(context);
          minus.setText(R.string.minus);
          final Button plus = new Button(context);
          plus.setText(R.string.plus);
          View.OnClickListener stepper = new View.OnClickListener() {
             public void onClick(View v) {
                long step = (v == plus) ? 1 : -1;
                // The count never goes below 0.
                item.m_setCount = Long.valueOf(Math.max(0, item.m_setCount + step));
                countView.setText(Long.toString(item.m_setCount));
             }
          };
          minus.setOnClickListener(stepper);
          plus.setOnClickListener(stepper);
          countRow.addView(minus);
          countRow.addView(countView);
          countRow.addView(plus);
          row.addView(countRow);
       }

       if (item.m_scale != null)
       {
          long current = (item.m_setScale == null) ? item.m_scale : item.m_setScale;
          final int min = (int) Math.min(SCALE_MIN, current);
          SeekBar seekBar = new SeekBar(context);
          seekBar.setMax((int) Math.max(SCALE_MAX, current) - min);
          seekBar.setProgress((int) current - min);
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) item.m_setScale = Long.valueOf(progress + min);
             }
             public void onStartTrackingTouch(SeekBar bar) { }
             public void onStopTrackingTouch(SeekBar bar) { }
          });
          row.addView(seekBar);
          LinearLayout labels = new LinearLayout(context);
          String[] texts = { item.m_scaleLowText, item.m_scaleMediumText, item.m_scaleHighText };
          int[] gravities = { Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT };
          for (int i = 0; i < texts.length; i++)
          {
             TextView text = new TextView(context);
             text.setText(texts[i] == null ? "" : texts[i]);
             text.setTextColor(textColor);
             text.setGravity(gravities[i]);
             labels.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          }
          row.addView(labels);
       }

       if (item.m_resourceId != null)
       {
          Button resource = new Button(context);
          resource.setText(R.string.view_file);
          resource.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                Activity activity = FileUtils.getActivityFromView(v);
                if (activity == null) return;
                item.m_setResourceOpened = true;
                ResourceCategoryActivity.launchResourceItem(activity, "r" + item.m_resourceId);
             }
          });
          row.addView(resource);
       }
       return row;
    }
}
