/*
 * Turns touches into progress on a standard ProgressBar. Each down or move event sets progress
 * from the finger's horizontal position, and lifting the finger reports the final value to the
 * registered listener. The bar therefore follows the drag continuously, but the listener hears
 * once per gesture.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

public class HorizontalSlider extends ProgressBar {
	/**
	 * Pixels taken off each side of the view, so the track is measured between the two insets.
	 */
	private static final int m_iPadding = 2;
	private OnProgressChangeListener m_listener;
	
	public interface OnProgressChangeListener {
		void onProgressChanged(View view, int position);
	}		

	public HorizontalSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalSlider(Context context) {
		super(context);
	}
	
	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		m_listener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    case MotionEvent.ACTION_MOVE:
	    	float fX = event.getX();
			float _fX = fX - m_iPadding;
			float fWidth = getWidth();
			float _fWidth = fWidth - (2 * m_iPadding);
			// Example: width 204, touch at x 52 and max 100 give 50/200 = 0.25, so progress is 25.
			// A touch left of the inset gives a negative value, which is held at 0 below.
			float fPercentage = _fX / _fWidth;
			float fProgress = getMax() * fPercentage;
			int iProgress = Math.round(fProgress);
	        setProgress(iProgress < 0 ? 0 : iProgress);
	        break;
	    case MotionEvent.ACTION_UP:
	    	if(m_listener != null)
	    		m_listener.onProgressChanged(this, this.getProgress());
	        break;
	    default:	    	
	}
		// Returning true for every action keeps the following move and up events coming to this
		// view.
		return true;
	}
}
