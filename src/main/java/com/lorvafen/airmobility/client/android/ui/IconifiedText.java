/*
 * A label and icon with a rank used for sorting, plus a selectable flag that the list adapter
 * reads.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.graphics.drawable.Drawable;

public class IconifiedText implements Comparable<IconifiedText> {
	private String mText = "";
	private Drawable mIcon;
	private boolean m_isSelectable = true;
	private int m_iOrderRank = 0;

	public IconifiedText(String text, Drawable bullet, int orderRank) {
		mIcon = bullet;
		mText = text;
		m_iOrderRank = orderRank;
	}

	public boolean isSelectable() {
		return m_isSelectable;
	}
	
	public int getOrderRank() {
		return m_iOrderRank;
	}

	public void setSelectable(boolean selectable) {
		m_isSelectable = selectable;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}
	
	@Override
	public int compareTo(IconifiedText iconifiedText) {
		int nResult = 0;
		if(this.getOrderRank() < iconifiedText.getOrderRank()) {
			nResult = -1;
		} else if(this.getOrderRank() > iconifiedText.getOrderRank()) {
			nResult = 1;
		} else {
			String sThis = this.getText();
			String sOther = iconifiedText.getText();
			nResult = sThis.compareTo(sOther);
		}
		return nResult;
	}
}
