/*
 * Turns ListItem objects into variable_height_ticket_view rows. Each row shows the display text
 * with its first line in bold, plus an optional icon, optional icon text and an optional map
 * button that opens a geo: URL. The bottom area is hidden when none of those three is shown.
 * Colours come from the item as hex strings without '#', or fall back to the application's
 * configured colours. Rows are recycled, so every branch sets both the shown and the hidden state.
 */
package com.lorvafen.airmobility.client.android.list;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.AndroidAirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.utils.AndroidServerUtils;
import com.lorvafen.airmobility.client.android.utils.IconUtils;
import com.lorvafen.airmobility.client.list.ListItem;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.ArrayList;

public class ActionListItemAdapter extends ArrayAdapter<ListItem>
{
    /**
     * This constructor starts with no items; rows appear only after items are added to the
     * adapter.
     */
    public ActionListItemAdapter (Context p_context, int p_iResourceId)
    {
       super (p_context, p_iResourceId);
    }
    
	public ActionListItemAdapter (Context p_context, ArrayList<ListItem> p_items)
    {
       super (p_context, R.layout.variable_height_ticket_view, p_items);
    }

    @Override
    public View getView (int p_iPosition, View p_convertView, ViewGroup p_parent)
    {    
    	Context context = p_parent.getContext();
    	
       View view = p_convertView;

       // A new row is inflated only when there is no recycled view to reuse.
       if (view == null)
       {
    	   view = LayoutInflater.from(getContext()).inflate(R.layout.variable_height_ticket_view, null);
       }

       ListItem item = getItem(p_iPosition);
       if (item != null)
       {
          TextView   textView  = (TextView)view.findViewById(R.id.text1);
          ImageView  imageView = (ImageView)view.findViewById(R.id.icon);
          TextView   iconText  = (TextView)view.findViewById(R.id.icon_text);
          ImageButton mapIcon  = (ImageButton)view.findViewById(R.id.map_icon);
          LinearLayout layout  = (LinearLayout)view.findViewById(R.id.bottom_area);
          // If the layout lacks any of these views, the row is returned without being filled in.
          if ((textView != null) && (imageView != null) && (iconText != null) && (mapIcon != null) && (layout != null))
          {
        	 AndroidAirMobilityApplication application = CustomApplication.getAmApplication();
        	 
        	 if (StringUtils.isEmpty(item.m_sDisplayText))
        	 {
        		textView.setText ("");
        	 }
        	 else
        	 {
        		// Each line goes into HTML as-is, so markup characters in the text are
        		// interpreted. For example, "Pump 4\nBay 2" becomes "<b>Pump 4</b><br>Bay 2".
        		String[] saLines = item.m_sDisplayText.split("\n"); 
	             String sText = "<b>" + saLines[0];
	             sText += "</b>";
	             for (int i=1; i<saLines.length; i++)
	             {
	            	 sText += "<br>";
	            	 sText += saLines[i];
	             }
	             textView.setText(Html.fromHtml(sText, Html.FROM_HTML_MODE_COMPACT));
	                
                 int iColor = application.getConfigValues().appTextColor();
                 // An item colour such as "FF0000" becomes "#FF0000". Color.parseColor throws
                 // IllegalArgumentException on text it cannot parse.
                 textView.setTextColor(StringUtils.isEmpty(item.m_color) ? iColor : Color.parseColor("#" + item.m_color));
        	 }
             
        	 boolean bShowLayout = false;
        	 
             if (!StringUtils.isEmpty(item.m_iconId))
             {
                int iIcon = 0;
                boolean bIsNumber = true;
                // A numeric id is an index into IconUtils.iconIdNumbers. Any other text is looked
                // up as a drawable name, and getIdentifier returns 0 when no drawable has that
                // name.
                try { iIcon = Integer.parseInt(item.m_iconId); }
                catch(NumberFormatException nfe) { bIsNumber = false; }
                
                if (bIsNumber)
                {
            	    imageView.setImageResource(IconUtils.iconIdNumbers[iIcon]);
                }
                else
                {
               	   imageView.setImageResource(context.getResources().getIdentifier(item.m_iconId, "drawable", context.getPackageName()));
                }
                imageView.setVisibility(View.VISIBLE);
                
            	int iColor = application.getConfigValues().appColor();
                imageView.setColorFilter(StringUtils.isEmpty(item.m_iconColor) ? iColor : Color.parseColor("#" + item.m_iconColor));
                bShowLayout = true;
             }
             else
             {
            	imageView.setVisibility(View.GONE);
             }

             if (!StringUtils.isEmpty(item.m_iconText))
             {
            	 iconText.setText(item.m_iconText);
            	 iconText.setTextColor(application.getConfigValues().appTextColor());
            	 bShowLayout = true;
             }
             else
             {
            	 iconText.setText("");
             }
             
             if (!StringUtils.isEmpty(item.m_coodinates))
             {
            	// The listener is replaced on every bind so that a recycled row opens the current
            	// item's location. For example, "47.6,-122.3" becomes "geo:47.6,-122.3".
            	mapIcon.setOnClickListener(new View.OnClickListener()
                   {
                     @Override
                     public void onClick (View v) 
                     {
                        String sUrl = "geo:" + item.m_coodinates;
                        AndroidServerUtils.openUrl(context, sUrl);
                     }
                  });
                mapIcon.setVisibility(View.VISIBLE);
                bShowLayout = true;
             }
             else
             {
            	 mapIcon.setVisibility(View.GONE);
             }
             // The bottom area is visible only if the icon, the icon text or the map button was
             // shown.
             layout.setVisibility(bShowLayout ? View.VISIBLE : View.GONE);
          }
       }
       return view;
    }
}
