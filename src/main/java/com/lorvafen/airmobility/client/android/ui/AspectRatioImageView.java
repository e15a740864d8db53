/*
 * An image view whose measured height is always its width times heightScale, whatever height the
 * parent offers.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class AspectRatioImageView extends AppCompatImageView {

    /**
     * Height-to-width multiplier; for example, 0.5 on a 400 px width measures 200 px. The default
     * of 1 gives a square.
     */
    public Double heightScale = 1D;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The product is truncated to an int.
        setMeasuredDimension(originalWidth, (int)(originalWidth * heightScale));
    }
}
