/*
 * Binds IconTwoLineListItem objects to list rows, and each row takes one of three shapes: a
 * section separator, a lone icon, or a content row with icon, title, subtitle, required mark and
 * optional on/off switch. The row layout is chosen once at construction from the "interfaceStyle"
 * configuration value. Recycled rows are reshaped on every getView call by toggling which of the
 * three sections is visible. Switch flips go to an optional SwitchChangeListener, which receives
 * the list parent, the position and the new checked state.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.utils.Utils;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.List;

public class IconTwoLineListAdapter extends ArrayAdapter<IconTwoLineListItem> {
	/**
	 * Optional; switch changes are dropped while it is null.
	 */
	private SwitchChangeListener switchChangeListener;
	/**
	 * getView inflates this layout itself, so it decides the row look whatever layout was passed
	 * to the superclass.
	 */
	int layoutResourceId;
	/**
	 * Overwritten by each getView call; the switch callbacks use getView's own parent parameter
	 * instead.
	 */
	private ViewGroup parent;
	public interface SwitchChangeListener {
		void switchChanged(AdapterView<?> parent, View view, int position, boolean isChecked);
	}
	
	public IconTwoLineListAdapter(Context context){
		super(context, R.layout.icon_two_line_separator_list_on_off);
		
		useNewUI = false;
		// Only the exact value "msTile" selects the tile layout; a missing or empty value keeps
		// the standard one.
		String tile = CustomApplication.getAmApplication().getConfigValues().getValue("interfaceStyle");
		useNewUI = (!StringUtils.isEmpty(tile) && tile.equals("msTile"));
		layoutResourceId = useNewUI ? R.layout.icon_two_line_separator_list_on_off_mstile
									: R.layout.icon_two_line_separator_list_on_off;		
	}
	
	/**
	 * Same layout choice as the other constructor, with the adapter starting from the given items.
	 */
	public IconTwoLineListAdapter(Context context, List<IconTwoLineListItem> list) {
		super(context, R.layout.icon_two_line_separator_list_on_off, list);
		
		useNewUI = false;
		String tile = CustomApplication.getAmApplication().getConfigValues().getValue("interfaceStyle");
		useNewUI = (!StringUtils.isEmpty(tile) && tile.equals("msTile"));
		layoutResourceId = useNewUI ? R.layout.icon_two_line_separator_list_on_off_mstile
									: R.layout.icon_two_line_separator_list_on_off;				
	}
	
	public void setSwitchChangeListener(SwitchChangeListener listener) {
		switchChangeListener = listener;
	}
	/**
	 * Field initializers run before constructor bodies, so declaring this after the constructors
	 * does not undo their assignment.
	 */
	private boolean useNewUI = false;

	/**
	 * Flips the switch of an already bound row and does not read the item argument. When getView
	 * has attached a listener, the flip is reported through switchChanged just like a tap.
	 */
	public static void toggleSwitch(IconTwoLineListItem o, View row) {
		Switch aSwitch = (Switch)row.findViewById(R.id.switch1);
		if(aSwitch != null) {
			boolean bChecked = aSwitch.isChecked();
			aSwitch.setChecked(!bChecked);
		}
	}
	
	public View getView(final int position, final View theView, final ViewGroup parent) {
		this.parent = parent;
		View rowView = theView;

		// A reused view keeps all visibility, width and listener state from its last item, which
		// is why each branch below sets every section it depends on.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(layoutResourceId, null);
		}

		IconTwoLineListItem o = getItem(position);
		if (o != null) {
			LinearLayout content_layout = (LinearLayout)rowView.findViewById(R.id.content);
			LinearLayout separator_layout = (LinearLayout)rowView.findViewById(R.id.separator);
			LinearLayout lone_icon_layout = (LinearLayout)rowView.findViewById(R.id.lone_icon);
			
			// An item counts as icon-only when it is not a separator and its title is null or
			// empty; separators take priority.
			boolean bIconOnly = (!o.bSeparator && StringUtils.isEmpty(o.Title));
				
				if (o.bSeparator) { //separator only
					content_layout.setVisibility(View.GONE);
					separator_layout.setVisibility(View.VISIBLE);
					if(lone_icon_layout != null)
						lone_icon_layout.setVisibility(View.GONE);
					TextView separatorText = (TextView) rowView.findViewById(R.id.separatorText);
					if (separatorText != null) {
						separatorText.setText(o.Title);
						// In the tile layout the separator keeps its layout's own text color.
						if(!useNewUI)
							separatorText.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
					}
				} else if(bIconOnly) { // icon only row
					content_layout.setVisibility(View.GONE);
					separator_layout.setVisibility(View.GONE);
					if(lone_icon_layout != null)
						lone_icon_layout.setVisibility(View.VISIBLE);
					ImageView iconOnly = (ImageView) rowView.findViewById(R.id.imageView2);
					if(iconOnly != null) {
						iconOnly.setImageResource(o.IconResourceId);
						if(o.iconColor != null)
							iconOnly.setColorFilter(o.iconColor);
					}
				} else {
					content_layout.setVisibility(View.VISIBLE);
					separator_layout.setVisibility(View.GONE);
					if(lone_icon_layout != null)
						lone_icon_layout.setVisibility(View.GONE);
					
					TextView title = (TextView) rowView.findViewById(R.id.Title);
					final TextView subtitle = (TextView) rowView.findViewById(R.id.Subtitle);
					ImageView requiredImage = (ImageView) rowView.findViewById(R.id.req_mark);
					ImageView image = (ImageView) rowView.findViewById(R.id.imageView);
					
					Switch aSwitch = (Switch)rowView.findViewById(R.id.switch1);
					if(aSwitch != null) {
						ViewGroup.LayoutParams layoutParams= aSwitch .getLayoutParams();
						// Non-switch rows get a zero-width switch rather than a hidden one, so the
						// slot takes no space. Switch rows get 68 dp converted to pixels.
						layoutParams.width = o.isSwitch ? Utils.dpToPx(68) : 0;
						aSwitch.setLayoutParams(layoutParams);
						if(o.isSwitch) {
							// The previous binding's listener is removed and the stored value set
							// before the new listener is attached, so binding is not reported as a
							// change for any position.
							aSwitch.setOnCheckedChangeListener(null);
							aSwitch.setChecked(o.switchValue);
							aSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
									if(switchChangeListener != null) {
										switchChangeListener.switchChanged((AdapterView<?>) parent, theView, position, arg1);
									}
								}
							});
						}
					}
					if(title != null) {
						title.setText(o.Title);
						title.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
						
						// displayColor may be given with or without a leading #, so "ff0000"
						// becomes "#ff0000". A value Color.parseColor cannot read makes it throw
						// out of getView.
						if (!StringUtils.isEmpty(o.displayColor)) {
							String colorString = o.displayColor;
							if(!colorString.startsWith("#"))
								colorString = "#" + colorString;
							int nColor = Color.parseColor(colorString);
							title.setTextColor(nColor);
						} else { 
							title.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
						}
					}
					if(subtitle != null) {	
						subtitle.setTextColor(CustomApplication.getAmApplication().getConfigValues().appTextColor());
						subtitle.setText(o.Subtitle);
						// In the tile layout the subtitle keeps its layout size; otherwise
						// largeSubtitle sets 17 sp.
						if (!useNewUI && o.largeSubtitle) { 
							subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,  17);
						}
					}
					if (requiredImage != null) {
						requiredImage.setVisibility(o.IsRequired ? View.VISIBLE : View.GONE);
					}
					if (image != null) {
						image.setImageResource(o.IconResourceId);
						if(o.iconColor != null)
							image.setColorFilter(o.iconColor);
						View horizontalLine = rowView.findViewById(R.id.horizontalLine);					
						if(horizontalLine != null) {
							// Alpha rather than visibility hides the divider, so the row height is
							// the same either way. The divider is only touched when the row has an
							// icon view.
							horizontalLine.setAlpha(o.lineBelow ? 1 : 0);
						}
					}
				}
		}
		return rowView;
	}
	
}
