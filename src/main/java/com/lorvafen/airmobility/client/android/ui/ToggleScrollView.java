/*
 * Wraps ScrollView with an on/off switch for touch interception: each constructor starts it on,
 * enable() and disable() flip a shared flag, and onInterceptTouchEvent checks that flag on every
 * event.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ToggleScrollView extends ScrollView {


    //region data members
    private volatile boolean m_isOn           ;
    //endregion

    public ToggleScrollView(Context context) {
        super(context);
        m_isOn = true;
    }

    public ToggleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_isOn = true;
    }

    public ToggleScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_isOn = true;
    }


    //region enable
    public void enable() {
        m_isOn = true;
    }
    //endregion


    //region disble
    public void disable() {
        m_isOn = false;
    }
    //endregion


    //region onInterceptTouchEvent
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The flag is volatile, so a call from another thread is seen here on the next event.
        if ( m_isOn ) {
            return super.onInterceptTouchEvent(ev);
        }

        // While off, it never claims a gesture, leaving it to child views.
        return false;
    }
    //endregion

}
