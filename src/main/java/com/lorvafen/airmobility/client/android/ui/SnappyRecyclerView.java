/*
 * Horizontal RecyclerView that ends each fling, and scrolls that come to rest, with one item
 * centered on screen. fling and onScrollStateChanged both take the first and last visible items
 * and work out how far to scroll to center either one. A LinearLayoutManager is required, since
 * both methods cast to it.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SnappyRecyclerView extends RecyclerView {

    public SnappyRecyclerView(Context context) {
        super(context);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        View lastChild = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
        View firstChild = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
        if (lastChild == null || firstChild == null)
            return super.fling(velocityX, velocityY);
        // centerLeft is where lastChild's left edge sits when centered, centerRight where
        // firstChild's right edge sits when centered. With a 1080 px display and 800 px items
        // these are 140 and 940; lastChild.left 600 gives dStart 460, and firstChild.right 300
        // gives dEnd 640. Scrolling by dStart centers lastChild, by -dEnd centers firstChild.
        int centerLeft = (screenWidth - lastChild.getWidth()) / 2;
        int centerRight = (screenWidth - firstChild.getWidth()) / 2 + firstChild.getWidth();
        int dStart = lastChild.getLeft() - centerLeft;
        int dEnd = centerRight - firstChild.getRight();

        // Slow flings snap by position: lastChild starting right of the middle centers firstChild,
        // firstChild ending left of it centers lastChild; otherwise positive velocityX centers
        // firstChild. Widths come from the display, not this view.
        if (Math.abs(velocityX) < 1000) {
            if (lastChild.getLeft() > screenWidth / 2) { // if scrolling towards the left
                smoothScrollBy(-dEnd, 0); // scroll right
            } else if (firstChild.getRight() < screenWidth / 2) { // if scrolling towards the right
                smoothScrollBy(dStart, 0); // scroll left
            } else {
                if (velocityX > 0)
                    smoothScrollBy(-dEnd, 0); // scroll right
                else
                    smoothScrollBy(dStart, 0); // scroll left
            }
            return true;
        }

        // Fast flings snap by sign only, positive centering lastChild; returning true skips
        // RecyclerView's own fling.
        if (velocityX > 0) // if flinging to the left
            smoothScrollBy(dStart, 0); // scroll left
        else // flinging to the right
            smoothScrollBy(-dEnd, 0); // scroll right
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // When scrolling stops, the same position rules re-snap; if neither applies, the items are
        // left where they are.
        if (state == SCROLL_STATE_IDLE) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            View lastChild = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
            View firstChild = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
            if (lastChild == null || firstChild == null)
                return;

            int centerLeft = (screenWidth - lastChild.getWidth()) / 2;
            int centerRight = (screenWidth - firstChild.getWidth()) / 2 + firstChild.getWidth();
            int dStart = lastChild.getLeft() - centerLeft;
            int dEnd = centerRight - firstChild.getRight();

            if (lastChild.getLeft() > screenWidth / 2) // if scrolling towards the left
                smoothScrollBy(-dEnd, 0); // scroll right
            else if (firstChild.getRight() < screenWidth / 2)
            // if scrolling towards the right
                smoothScrollBy(dStart, 0); // scroll left
        }
    }
}
