/*
 * A GridView whose height, once setExpanded(true) is called, is measured against an almost
 * unbounded limit, so it grows to hold every row instead of scrolling. While not expanded it
 * measures as a plain GridView.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, when expanded, measures to its whole content height so every row shows inside
 * a ScrollView.
 */
public class ExpandableHeightGridView extends GridView {

    private boolean m_bExpanded = false;

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The flag is read only in onMeasure, so a change shows at the next measure pass.
     */
    public void setExpanded(boolean expanded) {
        m_bExpanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_bExpanded) {
            // MeasureSpec keeps the mode in the top two bits of the int, so Integer.MAX_VALUE >> 2
            // is the largest size it can carry. With AT_MOST the grid takes its full content
            // height up to that.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
