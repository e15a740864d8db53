package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.lorvafen.airmobility.client.R;

/**
 * Allows swipe to delete a recycler view item.
 */

public abstract class SwipeToDeleteCallback extends ItemTouchHelper.Callback {


    //region data members
    private ColorDrawable mBackground;
    private int backgroundColor;
    private Paint mClearPaint;
    private Drawable deleteDrawable;
    private int intrinsicWidth   ;
    private int intrinsicHeight  ;
    Context mContext;
    //endregion


    //region constructor
    /**
     * Constructor.
     *
     * @param context
     *             supplies activity
     */

    protected SwipeToDeleteCallback(Context context) {
        // Abstract because the swipe action itself, onSwiped, is left to subclasses; this class
        // only limits the gesture and paints behind it. The icon and its intrinsic size are loaded
        // once here and reused on every frame.
        mContext = context;
        mBackground = new ColorDrawable();
        backgroundColor = Color.parseColor("#EB4D3E");
        mClearPaint = new Paint();
        // CLEAR mode makes any shape drawn with this paint erase pixels to transparent rather than
        // paint them.
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        deleteDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_delete);
        intrinsicWidth = deleteDrawable.getIntrinsicWidth();
        intrinsicHeight = deleteDrawable.getIntrinsicHeight();
    }
    //endregion


    //region getMovementFlags
    /**
     * Can only swipe left on the item.
     *
     * @param recyclerView
     *             recycler view
     * @param viewHolder
     *             view holder for the view being swiped
     */

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are 0, so items cannot be dragged to reorder; a left swipe is the only
        // gesture allowed.
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }
    //endregion


    //region onMove
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }
    //endregion


    //region onChildDraw
    /**
     * Draws red backround with delete icon over the item being swiped.
     *
     * @param c
     *             canvas
     * @param recyclerView
     *             recycler view
     * @param viewHolder
     *             view holder for the view being swiped
     * @param dX
     *             x position of the item
     * @param dY
     *             y position of the item
     * @param actionState
     *             action state
     * @param isCurrentlyActive
     *             true if the swipe is in progress
     */

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();

        // Once the item has settled back with no offset, the painted area is erased and nothing
        // new is drawn.
        if (dX == 0 && !isCurrentlyActive) {
            clearCanvas(c, itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }

        mBackground.setColor(backgroundColor);
        // dX is negative for a left swipe, so the red strip runs from the item's moved right edge
        // to its resting right edge. Example: right 1080, dX -300 gives 780 to 1080.
        mBackground.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        mBackground.draw(c);

        // Centers the icon vertically. Example: item height 200, icon height 48 gives top = item
        // top + 76.
        int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        // The icon sits half its height inside the exposed strip and moves with the swipe.
        // Example: right 1080, dX -300, icon 48 by 48 gives left 804, right 852.
        int deleteIconLeft = itemView.getRight() + (int) dX + intrinsicHeight / 2;
        int deleteIconRight = itemView.getRight() + (int) dX + intrinsicHeight / 2 + intrinsicWidth;
        int deleteIconBottom = deleteIconTop + intrinsicHeight;

        deleteDrawable.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
        deleteDrawable.draw(c);

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
    //endregion


    //region clearCanvas
    /**
     * Hides backround and delete icon.
     *
     * @param c
     *             canvas
     * @param left
     *             x position of left side of rectangle to clear
     * @param top
     *             y position of top side of rectangle to clear
     * @param right
     *             x position of right side of rectangle to clear
     * @param bottom
     *             y position of bottom side of rectangle to clear
     */

    private void clearCanvas(Canvas c, Float left, Float top, Float right, Float bottom) {
        c.drawRect(left, top, right, bottom, mClearPaint);
    }
    //endregion


    //region getSwipeThreshold
    /**
     * Returns the threshold the user must swipe in order to dismiss view.
     *
     * @param viewHolder
     *             view holder
     *
     * @return threshold
     */

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // The item must be moved half its width before release counts as a swipe.
        return 0.5f;
    }
    //endregion


    //region getAnimationDuration
    /**
     * Returns the time in milliseconds before a swiped item is removed from view.
     *
     * @param recyclerView
     *             recycler view
     * @param animationType
     *             type of animation used to remove an item from the view
     * @param animateDx
     *             change in the x position after the animation
     * @param animateDy
     *             change in the y position after the animation
     *
     * @return 100 milliseconds
     */

    @Override
    public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
        // Every animation ItemTouchHelper runs for this callback, including the slide back after a
        // swipe below the threshold, lasts 100 ms.
        return 100;
    }
    //endregion

}
