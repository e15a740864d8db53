/*
 * An image button whose drawing in onDraw is clipped to the largest circle centered in the canvas.
 * Two constructors turn off the will-not-draw flag so onDraw is called, and every constructor
 * builds the paint fields.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class CircleImageButton extends AppCompatImageButton {
    private Path mPath = new Path();
    private Paint mTransparentPaint;
    private Paint mSemiBlackPaint;


    public CircleImageButton(Context context) {
        super(context);
        // Clears the will-not-draw flag so the framework calls onDraw, where the circular clip is
        // applied.
        setWillNotDraw(false);
        initPaints();
    }

    public CircleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initPaints();
    }



    public CircleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        mTransparentPaint = new Paint();
        mTransparentPaint.setColor(Color.TRANSPARENT);
        mTransparentPaint.setStrokeWidth(10f);


        mSemiBlackPaint = new Paint();
        mSemiBlackPaint.setColor(Color.TRANSPARENT);
        mSemiBlackPaint.setStrokeWidth(10f);
    }



    @Override
    protected void onDraw(Canvas canvas) {
        // Clip drawing to a centered circle
        Path circle = new Path();
        // Half of the shorter side, so the circle fits both ways. For example, a 200x120 canvas
        // gives a radius of 60 centered at (100, 60).
        int radius = Math.min(canvas.getWidth() / 2, canvas.getHeight() / 2);
        circle.addCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, Path.Direction.CW);

        // The clip has to come before super.onDraw so the image drawn there is cut to the circle.
        canvas.clipPath(circle);

        super.onDraw(canvas);
    }


}
