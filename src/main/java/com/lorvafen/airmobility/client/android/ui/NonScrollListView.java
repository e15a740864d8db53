/*
 * A ListView that keeps the width it is offered but measures its height against an almost
 * unbounded limit, so it lays out every row and leaves scrolling to the enclosing view.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that measures to its whole content height, so every row shows inside a ScrollView.
 */
public class NonScrollListView extends ListView {

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This is the same limit as in ExpandableHeightGridView: the largest size a MeasureSpec
        // can encode, taken with AT_MOST.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
