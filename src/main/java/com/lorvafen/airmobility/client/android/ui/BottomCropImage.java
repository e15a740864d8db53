package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Scales the image to fill the view and anchors it to the bottom edge, so any vertical cropping
 * happens at the top.
 */
public class BottomCropImage extends AppCompatImageView {
    public BottomCropImage(Context context) {
        super(context);
        setup();
    }

    public BottomCropImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BottomCropImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        // The matrix scale type is required, or the matrix set in setFrame would not affect
        // drawing.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Matrix matrix = getImageMatrix();

        float scaleFactor;

        int viewWidth = (r - l) - getPaddingLeft() - getPaddingRight();
        int viewHeight = (b - t) - getPaddingTop() - getPaddingBottom();
        // A drawable must be set before layout, because getDrawable() is dereferenced here without
        // a check.
        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();

        // Drawable is relatively wider than the view: scale to fill height
        if (drawableWidth*viewHeight > drawableHeight*viewWidth) {
            scaleFactor = viewHeight / (float)drawableHeight;
        } else {
            // Scale to fill width
            scaleFactor = viewWidth / (float)drawableWidth;
        }

        // Take the bottom part of the drawable that fits the view at this scale, centred horizontally
        RectF mTempSrc = new RectF((drawableWidth - viewWidth / scaleFactor) / 2, drawableHeight - viewHeight / scaleFactor, (drawableWidth + viewWidth / scaleFactor) / 2, drawableHeight);

        RectF mTempDst =  new RectF(0, 0, viewWidth, viewHeight);

        // Example: a 100x200 drawable in a 100x100 view gives scale 1. The source rectangle then
        // runs from y=100 to 200, so the bottom half shows.
        matrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.FILL);
        setImageMatrix(matrix);

        return super.setFrame(l, t, r, b);
    }
}
