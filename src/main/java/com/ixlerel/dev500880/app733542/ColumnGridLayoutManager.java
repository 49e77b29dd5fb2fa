/*
 * Grid layout manager that, once attached to a RecyclerView, sets its span count from the view's
 * width so that item widths come near a reference width when ThemeUtils.isAdaptiveColumns reports
 * true. If the view has no width yet, a global layout listener reruns the computation after the
 * next layout pass. The attached view is held weakly and dropped on detach. setSpanCount copies
 * each value into the spanCount field.
 */
package com.ixlerel.dev500880.app733542;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep the view alive. An empty reference makes computeSpanCount
     * return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Copy of the last value passed to setSpanCount.
     */
    protected int spanCount;
    /** The count asked for, from which each span count is computed. */
    private final int columnGrids;

    public ColumnGridLayoutManager(final Context context, final int columnGrids) {
        super(context, columnGrids);
        this.columnGrids = columnGrids;
    }

    /**
     * Returns origSpanCount unchanged when no view is attached, when the width is still zero, or
     * when adaptive columns are off.
     */
    protected final int computeSpanCount(final int origSpanCount) {
        int spanCount = origSpanCount;
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Wait for the next layout!
        if (recyclerView.getWidth() == 0) {
            final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new RecyclerLayoutListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        final boolean isAdaptive = ThemeUtils.isAdaptiveColumns(context);

        if (isAdaptive) {
            final int RECYCLER_VIEW_WIDTH = recyclerView.getWidth();
            // The ideal item width is the reference width split over the requested column count.
            final int IDEAL_ITEM_WIDTH = ThemeUtils.getReferenceWidth(context) / origSpanCount;
            // pick the span count whose item width comes closest to the ideal one; stop once the delta grows again
            int bestDelta = Integer.MAX_VALUE;
            int bestSpanCount = origSpanCount;
            int prevDelta = Integer.MAX_VALUE;
            // Tries origSpanCount up to origSpanCount+8. Example: width 1000, ideal 300, orig 2:
            // span 2 gives delta 200, span 3 gives 33 (best), span 4 gives 50, which is above 33,
            // so the loop stops and the result is 3.
            for (int i = 0; i < 9; i++) {
                int gridSpanCount = origSpanCount + i;
                int newDelta = Math.abs(RECYCLER_VIEW_WIDTH / gridSpanCount - IDEAL_ITEM_WIDTH);
                if (newDelta < bestDelta) {
                    bestSpanCount = gridSpanCount;
                    bestDelta = newDelta;
                } else if (newDelta > prevDelta) {
                    break;
                }
                prevDelta = newDelta;
            }
            spanCount = bestSpanCount;

        } else {
            recyclerView.getWidth();
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // While the width is zero, this keeps columnGrids and leaves the change to
        // RecyclerLayoutListener.
        setSpanCount(computeSpanCount(columnGrids));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            // The listener unregisters itself before recomputing, so each registration fires once;
            // the older method name is needed below Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnGrids));
        }

        public RecyclerLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
    }

}
