/*
 * Wraps a field's control in a RelativeLayout whose layout must provide control_layout, label,
 * req_mark and prompt_icon_1 to prompt_icon_3. setInnerView places the control's own views into
 * control_layout. updateDisplay shows at most one prompt icon and colours the label from the
 * field. The icon views are looked up once, on the first updateDisplay call, and then cached.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.field.AirMobilityField;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * Every AmControl starts off with this structure.
 *
 */
public class AmControlContainer extends RelativeLayout
{
	private HashMap<String, View> m_iconViewMap;

	public AmControlContainer(Context context)
	{
		super(context);
	}

	public AmControlContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AmControlContainer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public AmControlContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

    /**
     * Inflates the given layout into the control layout.
     */
    public View setInnerView(LayoutInflater layoutInflater, int resource)
    {
		// With a non-null root and no attach flag, inflate attaches the new views to
		// control_layout and returns control_layout itself, not the inflated child.
		View childView = layoutInflater.inflate(resource, (ViewGroup) findViewById(R.id.control_layout));

		return childView;
    }

    public void setInnerView(View childView)
    {
		((ViewGroup) findViewById(R.id.control_layout)).addView(childView);
    }

	public void hidePrompt()
	{
		View label = findViewById(R.id.label);
		if (label != null)
			label.setVisibility(GONE);
	}

	private synchronized HashMap<String, View> getIconViewMap()
	{
		// Built on first use, so the child views must already exist by then; a view missing at
		// that time stays null in the map and is skipped.
		if (m_iconViewMap == null)
		{
			m_iconViewMap = new HashMap<String, View>();

            m_iconViewMap.put("required",  findViewById(R.id.req_mark));
			
			m_iconViewMap.put("1", findViewById(R.id.prompt_icon_1));
			m_iconViewMap.put("2", findViewById(R.id.prompt_icon_2));
			m_iconViewMap.put("3", findViewById(R.id.prompt_icon_3));
		}		
		return m_iconViewMap;
	}
	

	/**
	 *
	 * @param field
     */
	public void updateDisplay(AirMobilityField field)
	{
		HashMap<String, View> iconViewMap = getIconViewMap();

        String promptIcon = field.getAttribute("promptIcon");
        // A required field that is still missing data shows the required mark whatever promptIcon
        // says; otherwise a promptIcon of "1", "2" or "3" shows that icon and any other value
        // shows none.
        if (field.isRequired() && !field.hasRequiredData())
            promptIcon = "required";                    // Override prompt icon
        else if (StringUtils.isEmpty(promptIcon))
            promptIcon = null;

        TextView label = (TextView)findViewById(R.id.label);
        if (label != null)
        {
            String color = field.m_displayColor;
            if (!StringUtils.isEmpty(color))
            {
                // Colours are accepted with or without a leading '#'; with no colour the label
                // falls back to the app text colour.
                color = color.startsWith("#") ? color : "#"+color;
                label.setTextColor(Color.parseColor(color));
            }
            else
            {
                int colorTmp = CustomApplication.getAmApplication().getConfigValues().appTextColor();
                label.setTextColor(colorTmp);
            }
        }

		Iterator<String> it = iconViewMap.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			View view = iconViewMap.get(key);
			
			if (view != null)
			{
				// Every cached icon is hidden except the one matching promptIcon, so icons from an
				// earlier update are cleared each time.
				boolean show = promptIcon != null && key.equals(promptIcon);
				view.setVisibility(show ? VISIBLE : GONE);
			}
		}
	}
}
