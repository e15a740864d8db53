/*
 * An auto-advancing, looping image carousel that sizes itself to its width times heightScale. With
 * more than one page, the first and last adapter positions act as wrap pages. When scrolling
 * settles on either one, the pager jumps without animation to the matching inner page. A single
 * CountDownTimer advances one page every 8 seconds, and touches and scrolls pause and restart it.
 * Dots in a supplied LinearLayout mark the current inner page. setPageDots reads the adapter's
 * count, so setAdapter has to be called first.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.android.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class HeightScaledViewPager extends ViewPager {

    /**
     * The only auto-advance timer. Each path that starts or restarts it first cancels the previous
     * one.
     */
    private CountDownTimer timer;

    public HeightScaledViewPager(Context context) {
        super(context);
        commonInit();
    }

    public HeightScaledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    /**
     * Height-to-width ratio used in onMeasure for the pager and every page.
     */
    public Double heightScale = 1D;


    /**
     * Installed by reflection in commonInit, and stays null if that reflection throws.
     */
    private FixedSpeedScroller mScroller = null;

    public void setAdapter(ImagePagerAdapter adapter) {
        if (timer != null) {
            timer.cancel();
        }

        // Clears the old adapter's back-reference so it no longer points at this pager.
        ImagePagerAdapter existing = (ImagePagerAdapter)getAdapter();
        if (existing != null) {
            existing.pager = null;
        }

        // Detaches the old adapter before the new one is attached.
        super.setAdapter(null);
        if (adapter != null) {
            adapter.pager = this;
            super.setAdapter(adapter);

            // Starts on the first inner page. For example, with 5 adapter pages it starts at 1,
            // because 0 is the wrap page.
            int startingPosition = adapter.getCount() > 1 ? 1 : 0;
            setCurrentItem(startingPosition, false);

            // Auto-advance runs only when there is something to page to.
            if (adapter.getCount() > 1) {
                countDown();
            }

            // Posted to run on the UI thread after this call returns, so the adapter refreshes
            // once the pager has processed the new adapter.
            this.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

    }

    /**
     * newPage is the page last reported by onPageSelected. lastPage is the page handled at the
     * last settled wrap check, so each landing is handled once.
     */
    private int newPage = -1;
    private int lastPage = -1;

    private LinearLayout pageDots;
    private ArrayList<ImageButton> dotArray = new ArrayList<>();
    private int white = Color.WHITE;
    private int appColor;

    public void setPageDots(LinearLayout pageDots) {
        this.pageDots = pageDots;

        pageDots.removeAllViews();
        dotArray.clear();

        appColor = CustomApplication.getAmApplication().getConfigValues().appColor();
        // The two wrap pages get no dots; for example, 5 adapter pages give 3 dots. A count of 2
        // or less keeps one dot per page.
        int pageCount = ((ImagePagerAdapter)getAdapter()).getCount();
        if (pageCount > 2) {
            pageCount -= 2;
        }

        for (int dotCount = 0;dotCount < pageCount;dotCount ++) {
            ImageButton newDot = new ImageButton(getContext());

            // Each dot is 8x8 dp with 4 dp margins on the left and right.
            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(Utils.dpToPx(8), Utils.dpToPx(8));
            mlp.setMargins(Utils.dpToPx(4), Utils.dpToPx(0), Utils.dpToPx(4), Utils.dpToPx(0));

            newDot.setLayoutParams(mlp);
            newDot.setBackgroundResource(R.drawable.round_button);

            pageDots.addView(newDot);
            dotArray.add(newDot);
        }

        // Highlights the first dot, which matches the starting position of 1.
        updateDots(0);
    }

    private void updateDots(int selectedPage) {
        for (int index = 0;index < dotArray.size();index ++) {
            // The selected dot is white and the others use the app color. A fresh drawable is
            // fetched for each dot before it is tinted.
            int color = index == selectedPage ? white : appColor;
            Drawable myIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(CustomApplication.getAppContext(), R.drawable.newsborder));
            DrawableCompat.setTint(myIcon, color);

            ImageButton ib = dotArray.get(index);

            ib.setBackground(myIcon);
        }
    }

    /**
     * Restarts a full 8-second wait. Each finish moves one page forward and calls this again, so
     * auto-advance keeps going until something cancels it.
     */
    private void countDown() {
        if (timer != null) {
            timer.cancel();
        }

        // The tick interval equals the total time, and only onFinish does any work.
        timer = new CountDownTimer(8000, 8000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                ((ImagePagerAdapter)HeightScaledViewPager.this.getAdapter()).getCount();
                // Moves to the page after the last selected one. Landing on the trailing wrap page
                // then makes the scroll-state listener jump back to page 1.
                int newPage = HeightScaledViewPager.this.newPage + 1;


                HeightScaledViewPager.this.setCurrentItem(newPage, true);
                HeightScaledViewPager.this.countDown();
            }
        }.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // super runs first so the pager's own drag handling is unchanged, and its result is
        // returned as is.
        boolean result = super.onInterceptTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A finger down pauses auto-advance. Lifting it starts a fresh 8-second wait.
                if (timer != null) {
                    timer.cancel();
                }

                break;
            case MotionEvent.ACTION_UP:
                countDown();
                break;
        }

        return result;
    }

    private void commonInit() {
        try {
            // Replace the pager's scroller so the scroll duration can be controlled
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Interpolator interpolator = new DecelerateInterpolator();
            mScroller = new FixedSpeedScroller(this.getContext(), interpolator);
            scroller.set(this, mScroller);

            // Returns false so the pager still handles each touch, and only the timer is paused
            // and restarted.
            this.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (timer != null) {
                                timer.cancel();
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            countDown();
                            break;
                    }
                    return false;
                }
            });


        } catch (Exception e) {
            // ignore
        }

        this.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}

            @Override
            public void onPageSelected(int i) {
                // Only recorded here. The wrap jump waits until scrolling becomes idle.
                newPage = i;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Every scroll-state change pauses the timer, and it is restarted below whenever
                // there is more than one page.
                if (timer != null) {
                    timer.cancel();
                }

                ImagePagerAdapter adapter = (ImagePagerAdapter) HeightScaledViewPager.this.getAdapter();
                int total = adapter.getCount();
                if (total > 1) {
                    // Acts once per landing: only when idle, and only on a page not already
                    // handled.
                    if (state == ViewPager.SCROLL_STATE_IDLE && newPage != lastPage) {
                        // Loop forward or backward
                        lastPage = newPage;
                        // For example, with 5 adapter pages, landing on 4 jumps to 1 and landing
                        // on 0 jumps to 3. The jumps are not animated, so the loop looks
                        // continuous.
                        if (newPage == total - 1) {
                            newPage = 1;
                            HeightScaledViewPager.this.setCurrentItem(newPage, false);
                        } else if (newPage == 0) {
                            newPage = total - 2;
                            HeightScaledViewPager.this.setCurrentItem(newPage, false);
                        }
                    }

                    countDown();
                }

                // With wrap pages, the dot index is the page minus one; for example, page 3 lights
                // dot 2.
                updateDots(total <= 1 ? newPage : newPage-1);
            }
        });
    }

    /**
     * A Scroller that replaces any requested duration with mDuration, which is 600 ms unless
     * setScrollDuration changes it.
     */
    private class FixedSpeedScroller extends Scroller {
        private int mDuration = 600;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration argument is ignored, so both programmatic and settling scrolls take the
            // fixed time.
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setScrollDuration(int duration) {
            mDuration = duration;
        }
    }

    /**
     * The size from the most recent measure pass, or -1 before the first one.
     */
    public int width = -1;
    public int height = -1;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // ViewPager measures first, then the size is overridden. For example, a width of 1080 with
        // heightScale 0.5 gives 540.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = MeasureSpec.getSize(widthMeasureSpec);
        height = (int)(width * heightScale);

        setMeasuredDimension(width, height);

        final int count = getChildCount();
        for (int x = 0; x < count; x++) {
            View child = getChildAt(x);
            if (child != null) {
                // Each page is measured to exactly the pager's size, so every page fills it
                // whatever its own layout params say.
                int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    /**
     * Applies to scrolls started after this call.
     */
    public void setScrollDuration(int milliseconds) {
        mScroller.setScrollDuration(milliseconds);
    }
}
