package com.dranolix.songs.amardig;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extends {@code GridLayoutManager} so that, on wide screens, the span count is adapted to the width of the
 * {@code RecyclerView} managed by this layout manager.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The current span count, i.e. the number of columns in which to layout {@code View} items.
     */
    protected int spanCount;

    /**
     * The number of columns asked for in the constructor. Every recalculation starts from it, so the same widths
     * give the same span count each time.
     */
    protected final int columnCount;

    /**
     * A reference to the container for items managed by this layout manager
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Extend the {@code OnGlobalLayoutListener} specifically to handle the case where the {@code RecyclerView} has
     * not been measured when the {@code calculateSpanCount()} method is called.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The {@code RecyclerView} of the {@code LayoutManager} which instantiated this listener
         */
        private RecyclerView recyclerView;

        /**
         * Simple public constructor
         *
         * @param _recyclerView The {@code RecyclerView} to be monitored during layout passes
         */
        public SpanCountLayoutListener(final RecyclerView _recyclerView) {
            super();
            recyclerView = _recyclerView;
        }

        /**
         * Removes this listener after the first layout pass and recalculates the span count of the
         * {@code RecyclerView}'s layout manager, now that its width is known.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener recalculates from the count asked for in the constructor.
            final RecyclerView recyclerView = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from Jelly Bean on. Older versions need the
            // deprecated name.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(
                    calculateSpanCount(columnCount));
        }
    }

    /**
     * Creates a grid layout manager with the given number of columns.
     *
     * @param context     The context of the {@code RecyclerView}
     * @param columnCount The desired number of columns to layout
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    /**
     * A method that determines the number of columns to layout on the {@code View} based on its current width.
     * If the width has not been determined yet, a layout listener is set that recalculates the span count after
     * the next layout pass. On screens that are not wide, the given column count is kept.
     *
     * @param columnCount The desired number of columns to layout
     * @return The number of columns that the layout manager will actually layout
     */
    protected final int calculateSpanCount(int columnCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }

        // The width can be 0 here when this method is called from onAttachedToWindow() while a RecyclerView
        // is being inflated, because the layout pass has not occurred yet.  Set a listener.
        if (recyclerView.getWidth() == 0) {
            // Every call made while the width is 0 adds another listener. Each listener removes
            // itself after one pass.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return columnCount;
        }

        final Context context = recyclerView.getContext();

        // Narrow screens keep the requested count.
        if (ScreenUtils.isWideScreen(context)) {

            final int recyclerViewWidth = recyclerView.getWidth();
            final int screenWidth = ScreenUtils.getScreenWidth(context);
            // idealColumnWidth is the approximate target width of each column.
            final int idealColumnWidth = screenWidth / columnCount;

            int bestVariance = Integer.MAX_VALUE;
            int spanCountImproved = columnCount;
            int spanCountToTest = columnCount;
            int previousVariance = Integer.MAX_VALUE;

            // Calculate what width the columns will have if we span for more and more columns,
            // and keep the span count whose column width is closest to the ideal one.
            while ((spanCountToTest - columnCount) < 9) {
                // A RecyclerView of width 1600 gives: 3 columns, width 533, variance 133; 4
                // columns, 400, variance 0; 5 columns, 320, variance 80, which is worse, so 4 is
                // returned.
                final int columnWidth = recyclerViewWidth / spanCountToTest;
                final int variance = Math.abs(columnWidth - idealColumnWidth);
                if (variance < bestVariance) {
                    bestVariance = variance;
                    spanCountImproved = spanCountToTest;
                }
                // Stop trying more column increments when things get worse.
                else if (variance > previousVariance) {
                    return spanCountImproved;
                }

                previousVariance = variance;
                spanCountToTest++;
            }
            return spanCountImproved;
        } else {
            return columnCount;
        }
    }

    /**
     * Invoked by the containing {@code RecyclerView} when it is attached to a window. The span count is
     * recalculated here for the width of the {@code RecyclerView}.
     *
     * @param recyclerView The {@code RecyclerView} containing this {@code LayoutManager}'s layout
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be set before calculateSpanCount, which otherwise returns the count
        // unchanged.
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Recalculate from the count asked for in the constructor, not from the last applied one.
        setSpanCount(calculateSpanCount(columnCount));
    }

    /**
     * Unbinds this {@code LayoutManager} from its {@code RecyclerView}.
     * Mainly resets the {@code RecyclerView} reference.
     *
     * @param view     The {@code RecyclerView} containing this {@code LayoutManager}
     * @param recycler The {@code Recycler} which controls recycling of this {@code RecyclerView}'s views
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detaching, calculateSpanCount returns its argument without measuring anything.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Sets the span count by calling the super method, and stores the value as a field in this
     * {@code LayoutManager}.
     *
     * @param spanCount The number of columns that a grid {@code LayoutManager} will lay out
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
