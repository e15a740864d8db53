/*
 * Captures a finger-drawn signature: touch events are copied into plain point lists and posted to
 * a Handler, which replays them into a Path and an off-screen bitmap. ACTION_DOWN starts a stroke
 * with a dot, ACTION_MOVE extends it with smoothed curves and ACTION_UP stamps the finished stroke
 * onto the bitmap. onDraw paints the bitmap with the current path on top, and onSizeChanged
 * creates the bitmap and canvas that handleTouchEvent draws into, so sizing must happen before a
 * touch arrives.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SignatureSurfaceView extends SurfaceView {

    /**
     * Created during construction, so it posts to the looper of the thread that built the view.
     */
    private Handler m_drawHandler = new Handler();

    private Bitmap m_bitmap;
    private Canvas m_canvas;
    private Path m_path = new Path();
    private final Rect m_rect = new Rect();
    private float m_nX, m_nY;
    /**
     * Set by the first touch-down; this class never clears it.
     */
    public boolean m_hasDrawing = false;

    private final Paint m_paint = new Paint();
    private final Paint m_dotPaint = new Paint();
    private final Paint m_bitmapPaint = new Paint(Paint.DITHER_FLAG);

    public SignatureSurfaceView(Context context) {
        super(context);
        configure();
    }

    public SignatureSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public SignatureSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    /**
     * oaEventData holds the action code at index 0 and a list of float[] {x, y} points at index 1,
     * oldest first; any other action, such as ACTION_CANCEL, only causes a redraw.
     */
    private void handleTouchEvent(Object[] oaEventData) {
        int nAction = (int)oaEventData[0];
        List l = (List)oaEventData[1];

        if (nAction == MotionEvent.ACTION_DOWN) {
            m_hasDrawing = true;
            float[] pt = (float[])l.get(0);
            m_canvas.drawCircle(pt[0], pt[1], 3, m_dotPaint);
            m_path.reset();
            m_path.moveTo(pt[0], pt[1]);
            m_nX = pt[0];
            m_nY = pt[1];
        }
        else if (nAction == MotionEvent.ACTION_UP) {
            // Ends the path at the last kept point and stamps it into the bitmap; the path is not
            // reset here, so onDraw keeps painting it until the next touch-down.
            m_path.lineTo(m_nX, m_nY);
            m_canvas.drawPath(m_path, m_paint);
        }
        else if (nAction == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < l.size(); i++) {
                float[] pt = (float[])l.get(i);
                float dx = Math.abs(pt[0] - m_nX);
                float dy = Math.abs(pt[1] - m_nY);
                // Points under 4 pixels from the last kept point on both axes are skipped. Each
                // kept point adds a quadratic curve with the previous point as control and the
                // midpoint as end: last (10,10) and new (13,20) give control (10,10) and end
                // (11.5,15), which rounds corners.
                if (dx >= 4 || dy >= 4) {
                    m_path.quadTo(m_nX, m_nY, (pt[0] + m_nX)/2, (pt[1] + m_nY)/2);
                    m_nX = pt[0];
                    m_nY = pt[1];
                }
            }
        }
        invalidate();
    }

    private void configure() {
        m_paint.setAntiAlias(true);
        m_paint.setColor(Color.BLACK);
        m_paint.setDither(true);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeJoin(Paint.Join.ROUND);
        m_paint.setStrokeCap(Paint.Cap.ROUND);
        m_paint.setStrokeWidth(6);

        m_dotPaint.setAntiAlias(true);
        m_dotPaint.setColor(Color.BLACK);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // A SurfaceView skips onDraw unless told otherwise.
        setWillNotDraw(false);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Points are copied now because a MotionEvent is recycled after onTouch returns
                // and cannot be read later by the posted runnable.
                List l = new ArrayList();

                int nHistoryCount = event.getHistorySize();
                for (int i = 0; i < nHistoryCount; i++) {
                    l.add(new float[] {event.getHistoricalX(i), event.getHistoricalY(i)});
                }
                l.add(new float[] {event.getX(), event.getY()});

                final Object[] oaEventData = { event.getAction(), l };
                m_drawHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleTouchEvent(oaEventData);
                    }
                });
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bitmap only grows: 300x200 resized to 250x400 becomes 300x400 with the old strokes
        // copied to its top-left, so shrinking or rotating keeps the drawing.
        int nBitmapWidth = (m_bitmap != null) ? m_bitmap.getWidth() : 0;
        int nBitmapHeight = (m_bitmap != null) ? m_bitmap.getHeight() : 0;
        if (nBitmapWidth < w || nBitmapHeight < h) {
            Bitmap bitmap = Bitmap.createBitmap((nBitmapWidth >= w) ? nBitmapWidth : w,
                                                (nBitmapHeight >= h) ? nBitmapHeight : h,
                                                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            if (m_bitmap != null)
                canvas.drawBitmap(m_bitmap, 0, 0, null);
            m_bitmap = bitmap;
            m_canvas = canvas;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_bitmap != null) {
            canvas.drawBitmap(m_bitmap, 0, 0, m_bitmapPaint);
            canvas.drawPath(m_path, m_paint);
        }
    }
}
