/*
 * Shows one stored image inside an inflated layout with a progress bar, decoded from the app's
 * files directory and downsampled to the view's size. setResourceImageId records the id, creates
 * the shared bitmap cache on first use and calls setImage. setImage takes the first resource
 * indexed under that id and either serves a cached bitmap or decodes the file in two passes. While
 * the view is attached to a window, a broadcast receiver retries the load until one decode from
 * file succeeds. The sizing setters adjust either the inner ImageView or this view's layout
 * params, and onMeasure can force the height to a fraction of the width.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.storage.ResourceStore;
import com.lorvafen.airmobility.client.storage.AirMobilityResourceIndex;

import java.io.File;
import java.util.List;

public class ImageResourceView extends LinearLayout {

    private View m_layout;
    private ImageView imageControl;
    private BroadcastReceiver inboxReceiver;
    private String resourceId;
    /**
     * Shared by every instance and keyed by target size plus file name. It is created in
     * setResourceImageId, so that call has to happen before setImage reads it.
     */
    private static LruCache<String, Bitmap> mMemoryCache;
    /**
     * The budget is in bytes, because sizeOf below measures each bitmap as row bytes times height.
     */
    private static int cacheSize = 10 * 1024 * 1024; // 10 MiB
    /**
     * Set only after a bitmap is decoded from file, not on a cache hit, so a view filled from the
     * cache still reacts to later broadcasts.
     */
    private boolean imageUpdated = false;
    /**
     * Written by onMeasure when a height scale is in effect; it stays -1 until then.
     */
    public int width = -1;
    public int height = -1;
    /**
     * Height as a fraction of width; zero or less leaves measuring to the normal layout pass.
     */
    public Double heightScale = Double.valueOf(0);

    private ImageResourceView(Context context) {
        super(context);
    }

    /**
     * Inflates the layout into this view and reloads the image each time the inbox-updated
     * broadcast arrives while the view is attached to a window.
     */
    public ImageResourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With this view as root and attachment on, inflate returns this view itself, so m_layout
        // and this share the same layout params.
        m_layout = inflater.inflate(R.layout.image_resource_view, this);

        // Create an observer for the inbox update event; it is registered while attached
        inboxReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateData();
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here and unregistering on detach ties the receiver's lifetime to window
        // attachment; a view that is never attached never reloads on a broadcast.
        getContext().registerReceiver(inboxReceiver, new IntentFilter("com.lorvafen.airmobility.INBOX_UPDATED"));
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(inboxReceiver);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A zero or negative scale passes the parent's measure specs through unchanged.
        if (heightScale <= 0.0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int wSpec = widthMeasureSpec;
        width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a 1080 px width with scale 0.5 yields an exact height of 540 px; the width
        // spec is passed on as given.
        height = (int)(width * heightScale);

        int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(wSpec, hSpec);
    }

    public void setAdjustViewBounds(boolean adjustBounds)
    {
        ImageView control = (ImageView)m_layout.findViewById(R.id.image_resource_viewView);
        if (control != null)
            control.setAdjustViewBounds(adjustBounds);
    }

    public void setScaleType(ImageView.ScaleType scaleType)
    {
        ImageView control = (ImageView)m_layout.findViewById(R.id.image_resource_viewView);
        if (control != null)
            control.setScaleType(scaleType);
    }

    public void setMaxHeightDP(int maxHeightDP)
    {
        ImageView control = (ImageView)m_layout.findViewById(R.id.image_resource_viewView);
        if (control != null)
        {
            float scale = getContext().getResources().getDisplayMetrics().density;
            // Converts dp to px, rounding to the nearest pixel; for example, 72 dp at density 2.75
            // gives 198.5, which truncates to 198.
            int maxHeightPx = (int) (maxHeightDP * scale + 0.5f);
            control.setMaxHeight(maxHeightPx);
        }
    }

    public void setHeightScale(Double heightPercent)
    {
        heightScale = heightPercent;
        // The cast expects this view's parent to hand out RelativeLayout params; a new
        // wrap-content set is made when none exist yet.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_layout.getLayoutParams();
        if (params == null)
        {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        m_layout.setLayoutParams(params);

        ImageView control = (ImageView)m_layout.findViewById(R.id.image_resource_viewView);
        if (control != null)
        {
            RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams)control.getLayoutParams();
            if (newParams == null)
            {
                newParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            }

            newParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            control.setLayoutParams(newParams);
            control.setAdjustViewBounds(true);
            // The image fills the full height set by onMeasure, and CENTER_CROP trims whatever
            // does not fit the forced aspect ratio.
            control.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    public void setHeightDP(int heightDP)
    {
        ImageView control = (ImageView)m_layout.findViewById(R.id.image_resource_viewView);
        if (control != null)
        {
            float scale = getContext().getResources().getDisplayMetrics().density;
            int heightPx = (int) (heightDP * scale + 0.5f);
            control.setMaxHeight(heightPx);
            // Unlike setHeightScale, this cast expects a LinearLayout parent. The same pixel
            // height goes to this view, to the inner ImageView and to its max height.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)m_layout.getLayoutParams();
            if (params == null)
            {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
            }
            params.height = heightPx;
            m_layout.setLayoutParams(params);

            RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams)control.getLayoutParams();
            if (controlParams == null)
            {
                controlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightPx);
            }
            controlParams.height = heightPx;
            control.setLayoutParams(controlParams);
        }
    }

    /**
     * Returns a BitmapFactory sample size: the largest power of two not above half the smaller of
     * the two size ratios. It returns 1 when a requested side is zero or the image is less than
     * twice the target.
     */
    private int
    GetSubsampleAmount(int outWidth, int outHeight, int requestedOutWidth, int requestedOutHeight) {
        if (requestedOutWidth == 0 || requestedOutHeight == 0)
            return 1;

        // Worked case: 4000x3000 into 500x400 gives min(8, 7) = 7, halved to 3; the bit smear
        // below rounds 3 up to 4, which exceeds 3, so the result is 2.
        int sampleSize = Math.min(outWidth/requestedOutWidth, outHeight/requestedOutHeight);
        sampleSize /= 2;

        //round sample size to the next power of 2 (needed by bitmapfactory)
        if (sampleSize < 1)
            return 1;

        int requestedSampleSize = sampleSize;
        sampleSize--;
        // Decrementing first and OR-ing in right shifts sets every bit below the top set bit, so
        // the increment lands on the next power of two, while exact powers such as 8 stay
        // unchanged.
        sampleSize |= sampleSize >> 1;
        sampleSize |= sampleSize >> 2;
        sampleSize |= sampleSize >> 4;
        sampleSize |= sampleSize >> 8;
        sampleSize |= sampleSize >> 16;
        sampleSize++;

        //step back to the largest power of 2 not above the requested amount
        if (sampleSize > requestedSampleSize)
            sampleSize /= 2;

        return sampleSize;
    }

    private void setImage() {
        ResourceStore store = new ResourceStore(getContext());
        ProgressBar b  = null;

        ImageView imageView = (ImageView)findViewById(R.id.image_resource_viewView);
        if (imageView == null)
            return;

        b = (ProgressBar)findViewById(R.id.image_resource_viewProgressBar);

        // Only the first entry of the collection is shown; a null id or an empty collection leaves
        // the views as they are.
        List<AirMobilityResourceIndex> resources = resourceId == null ? null : store.getResourceCollection(resourceId);

        if (resources != null && resources.size() > 0) {
            AirMobilityResourceIndex resource = resources.get(0);
            if ( resource != null ) {
                int iWidth = imageView.getWidth();
                int iHeight = imageView.getHeight();
                // Before layout the view reports zero size, so it is measured exactly at the full
                // screen size to get a target for subsampling.
                if (iWidth == 0 || iHeight == 0) {
                    imageView.measure(MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().heightPixels, MeasureSpec.EXACTLY));
                    iWidth = imageView.getMeasuredWidth();
                    iHeight = imageView.getMeasuredHeight();
                }

                Bitmap b2 = null;
                // The same file shown at different sizes gets separate entries; for example, 1080
                // by 600 gives "1080600" followed by the file name.
                String cacheKey = Integer.toString(iWidth) + Integer.toString(iHeight) + resource.local_filename;
                if (cacheKey != null)
                    b2 = mMemoryCache.get(cacheKey);
                if (b2 != null) {
                    imageView.setImageBitmap(b2);
                    b.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    this.setVisibility(View.VISIBLE);
                } else {
                    File f = new File(CustomApplication.getAppContext().getFilesDir(), resource.local_filename);
                    // If the file is absent or unreadable nothing changes: the progress bar keeps
                    // showing and a later broadcast retries.
                    if (f != null && f.exists() && f.canRead()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the dimensions into options.outWidth and
                        // outHeight without allocating pixels; the second pass decodes with the
                        // computed sample size.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(f.getAbsolutePath(), options);

                        options.inJustDecodeBounds = false;
                        int subsampleAmount = GetSubsampleAmount(options.outWidth, options.outHeight, iWidth, iHeight);
                        options.inSampleSize = subsampleAmount;
                        b2 = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                        if (b2 != null) {
                            imageView.setImageBitmap(b2);
                            b.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            this.setVisibility(View.VISIBLE);
                            if ( cacheKey != null )
                                mMemoryCache.put(cacheKey, b2);
                            imageUpdated = true;
                        }
                    }
                }
            }
        }
    }

    public void setResourceImageId(String id) {
        resourceId = id;

        // Created once for the whole class; later calls and other instances reuse it.
        if (mMemoryCache == null) {
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                protected int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };
        }

        ResourceStore store = new ResourceStore(getContext());
        ImageView imageView = (ImageView)findViewById(R.id.image_resource_viewView);
        if (imageView == null)
            return;

        ProgressBar b  = (ProgressBar)findViewById(R.id.image_resource_viewProgressBar);

        List<AirMobilityResourceIndex> resources = resourceId == null ? null : store.getResourceCollection(resourceId);

        // When nothing is indexed under the id, this whole view is hidden; setImage then finds
        // nothing and leaves it hidden.
        if (resources == null || resources.size() == 0) {
            b.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            this.setVisibility(View.GONE);
        }

        // Try and set the image synchronously, assuming it's already present
        setImage();
    }

    /**
     * Called from the broadcast receiver and reuses the stored resourceId, so it relies on
     * setResourceImageId having run.
     */
    private void updateData() {
        if (imageUpdated == false) { //ignore the event if this reference already has the image loaded.
            setImage();
        }
    }

}
