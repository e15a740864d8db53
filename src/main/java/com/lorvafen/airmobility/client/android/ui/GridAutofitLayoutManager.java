package com.lorvafen.airmobility.client.android.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

import com.lorvafen.airmobility.client.android.utils.Utils;

// A utility class to set column widths on a GridLayoutManager dynamically to conform to a set width
public class GridAutofitLayoutManager extends GridLayoutManager {
    /**
     * Column width in pixels. It defaults to 48dp when no resource is given.
     */
    private float mColumnWidth;
    private float currentColumnWidth = -1;
    private int currentWidth = -1;
    private int currentHeight = -1;

    private Context context;

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;

    public GridAutofitLayoutManager(Context context) {
        // Initially set spanCount to 1, will be changed automatically later.
        super(context, 1);
        this.context = context;
        setColumnWidthByResource(-1);
    }

    public GridAutofitLayoutManager(Context context, int columnWidthResId, int orientation, boolean reverseLayout) {
        // Initially set spanCount to 1, will be changed automatically later.
        super(context, 1, orientation, reverseLayout);
        this.context = context;
        setColumnWidthByResource(columnWidthResId);
    }

    public GridAutofitLayoutManager(Context context, int columnWidthResId) {
        // this(context) already sets the 48dp default, which the resource value then replaces.
        this(context);
        this.context = context;
        setColumnWidthByResource(columnWidthResId);
    }

    public void setColumnWidthByResource(int columnWidthResId) {
        // A negative id selects the 48dp default.
        if (columnWidthResId >= 0) {
            mColumnWidth = context.getResources().getDimension(columnWidthResId);
        } else {
            // Set default column width if none given.
            mColumnWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    context.getResources().getDisplayMetrics());
        }

    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        recyclerView = view;
        super.onAttachedToWindow(view);

        adapter = view.getAdapter();

        setAdapterSpanSizeLookup();
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);

        adapter = newAdapter;
        setAdapterSpanSizeLookup();
    }

    /**
     * Assumes the adapter is an ActionIconAdapter. A "separator" item spans the whole row; every
     * other item takes one column.
     */
    private void setAdapterSpanSizeLookup() {
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanCount = 1;
                // Separators take up the whole row
                if (((ActionIconAdapter) adapter).getItem(position).m_Action.equals("separator")) {
                    spanCount = getSpanCount();
                }

                return spanCount;
            }
        });
    }

    /**
     * Takes effect when recalculateSpanCount next runs during layout.
     */
    public void setColumnWidth(float newColumnWidth, float newColumnSpacing) {
        mColumnWidth = newColumnWidth;
        columnSpacing = newColumnSpacing;
    }

    // Keeps track of how wide each visible column is. This is set by "recalculateSpanCount()".
    // It can be wider than "mColumnWidth + columnSpacing" in order to fill out
    // the entire width of the GridLayoutManager.
    private float calculatedColumnWidth = 0f;

    public float columnSpacing = 0;

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // This reads the column width from the previous layout pass, so the first pass sees 0
        // minus 96dp.
        float itemWidth = calculatedColumnWidth - Utils.dpToPx(48*2);
        ((ActionIconAdapter) adapter).verticalSpacing = itemWidth;
        super.onLayoutChildren(recycler, state);
        // The span count is recomputed after children are laid out, so a new count shows on the
        // following pass.
        recalculateSpanCount();
    }

    public boolean recalculateSpanCount() {
        int width = getWidth();

        if (width <= 0)
            return false;

        // Set before the size checks, so an early return leaves one full-width column as the
        // value.
        calculatedColumnWidth = width;
        int height = getHeight();

        if (height <= 0)
            return false;

        if (mColumnWidth <= 0)
            return false;

        // When the width, height and column width are unchanged, the cached span count is kept.
        if (width == currentWidth && height == currentHeight && mColumnWidth == currentColumnWidth)
            return true;


        // Each column takes its width plus spacing; the last column needs no trailing spacing,
        // so the spacing is added onto the width to work out how many columns will fit.
        float totalColumnWidth = mColumnWidth + columnSpacing;

        // This gives us the number of columns that should fit correctly
        int numberOfColumns = (int)Math.max(1, Math.floor((int)(width + columnSpacing) / totalColumnWidth));

        // Set that number of columns
        setSpanCount(numberOfColumns);

        // Save the width of each column.
        calculatedColumnWidth = width / numberOfColumns;

        // Example: width 1000, column 200 and spacing 20 give floor(1020 / 220) = 4 columns of 250
        // each. Integer division truncates, so 3 columns would be 333.
        currentColumnWidth = totalColumnWidth;
        currentWidth = width;
        currentHeight = height;

        return true;
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // Makes the RecyclerView respect match_parent and wrap sizes
        return true;
    }
    float padding = 0;

    @Override
    public boolean canScrollVertically() {
        // Vertical scrolling is turned off, so the view does not scroll its own content.
        return false;
    }
}
