/*
 * Plain data record for one row of IconTwoLineListAdapter. Its flags choose whether the row draws
 * as a separator, as a lone icon (when the title is empty) or as a full row with an optional
 * switch. Items sort by title alone.
 */
package com.lorvafen.airmobility.client.android.ui;

public class IconTwoLineListItem  implements Comparable<IconTwoLineListItem> {

	public String Title;
	public String displayColor;
	public String Subtitle;
	public int IconResourceId;
	public long Id;
	public boolean IsRequired;
	public boolean bSeparator;
	public boolean lineBelow;
	public boolean isSwitch;
	public boolean switchValue;
	public boolean largeSubtitle;
	public String TaskId;
	public Integer iconColor;
		
	/**
	 * Builds a separator row, which shows only the title.
	 */
	public IconTwoLineListItem(String title) {
		Title = title;
		Subtitle = null;
		IconResourceId = 0;
		Id = 0;
		IsRequired = false;
		bSeparator = true;
		lineBelow = false;
		isSwitch = false;
		largeSubtitle = false;
	}
	/**
	 * Builds a row without a switch and with a divider below; whether it is a separator is left to
	 * the caller, and switchValue stays false.
	 */
	public IconTwoLineListItem(String title, String subtitle, boolean _largeSubtitle, int iconResourceId, long id, String taskId, boolean separator, Integer color) {
		Title = title;
		Subtitle = subtitle;
		IconResourceId = iconResourceId;
		Id = id;
		TaskId = taskId;
		IsRequired = false;
		bSeparator = separator;
		lineBelow = true;
		isSwitch = false;
		largeSubtitle = _largeSubtitle;
		iconColor = color;
	}	
	public IconTwoLineListItem(String title, String subtitle, boolean _largeSubtitle, int iconResourceId, long id, String taskId, boolean separator, boolean _isSwitch, boolean switchVal, Integer color) {
		Title = title;
		Subtitle = subtitle;
		IconResourceId = iconResourceId;
		Id = id;
		TaskId = taskId;
		IsRequired = false;
		bSeparator = separator;
		lineBelow = true;
		isSwitch = _isSwitch;
		switchValue = switchVal;
		largeSubtitle = _largeSubtitle;
		iconColor = color;		
	}	

	/**
	 * Plain String ordering, so case matters and upper-case letters sort before lower-case. A null
	 * Title on either side throws NullPointerException.
	 */
	public int compareTo(IconTwoLineListItem other) {
		return Title.compareTo(other.Title);
	}
}
