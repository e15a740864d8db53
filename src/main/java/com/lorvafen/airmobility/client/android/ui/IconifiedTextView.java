/*
 * Builds a row view in code: an icon followed by large text, side by side and vertically centered.
 * It takes its first content from an IconifiedText. setText and setIcon let a recycled row show
 * another item without rebuilding its children.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconifiedTextView extends LinearLayout {

	private TextView m_textView;
	private ImageView m_imageView;
	
	public IconifiedTextView(Context context, IconifiedText aIconifiedText) { 
		super(context);
		
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL); //Center

		m_imageView = new ImageView(context);
		m_imageView.setImageDrawable(aIconifiedText.getIcon());
		// Padding in pixels: 2 left, 8 top, 10 right to separate the icon from the text, and 8
		// bottom.
		m_imageView.setPadding(2, 8, 10, 8);
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(m_imageView, lp);

		m_textView = new TextView(context);
		m_textView.setText(aIconifiedText.getText());
		m_textView.setPadding(0, 6, 0, 6);
		m_textView.setTextAppearance(context, android.R.style.TextAppearance_Large);

		addView(m_textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));		
	}

	public void setText(String words) {
		m_textView.setText(words);
	}

	public void setIcon(Drawable bullet) {
		m_imageView.setImageDrawable(bullet);		
	}	
}
