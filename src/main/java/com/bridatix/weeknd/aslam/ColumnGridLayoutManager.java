/*
 * Grid layout manager that, on large screens, may raise the span count so columns in the
 * RecyclerView keep roughly the width they would have across the whole screen at the configured
 * count. setSpanCount records the configured count, and computeSpanCount derives the applied count
 * on attach, or after the first layout if the view is unmeasured.
 */
package com.bridatix.weeknd.aslam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so a detached view is not kept alive; it holds a view only between attach and detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference(null);
    /**
     * Configured count used as the base for computeSpanCount; computed counts go straight to
     * super.setSpanCount, so they never overwrite it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the initial count when detached, unmeasured or not on a large screen; an unmeasured
     * view gets a listener that recomputes after layout.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return initialSpanCount;
        }
        Context context = recyclerView.getContext();
        int spanCount;
        if (ScreenUtils.isLargeScreen(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Example: a 1200 px screen with initial count 3 expects 400 px columns; a 2000 px
            // view gives errors 266, 100, 0, then 67 for spans 3 to 6, which stops the loop and
            // returns 5.
            int expectedColumnWidth = ScreenUtils.getScreenWidth(context) / initialSpanCount;
            int bestSpanCount = initialSpanCount;
            int minError = Integer.MAX_VALUE;
            int prevError = Integer.MAX_VALUE;
            // Try a few larger span counts and keep the one whose column width is closest to the expected one
            for (int i = 0; i < 9; i++) {
                spanCount = initialSpanCount + i;
                int error = Math.abs((recyclerViewWidth / spanCount) - expectedColumnWidth);
                if (error < minError) {
                    minError = error;
                    bestSpanCount = spanCount;
                } else if (error > prevError) {
                    // Stops once the error grows; an equal error neither wins nor stops the loop.
                    break;
                }
                prevError = error;
            }
            return bestSpanCount;
        }
        return initialSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference(recyclerView);
        // Applied through super, so the configured count in this.spanCount stays unchanged.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only records the count as given; it is recomputed on the next attach.
        this.spanCount = spanCount;
    }

    /**
     * One-shot listener that holds its view strongly until it fires.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from Jelly Bean, so older releases use
                // the deprecated name; the listener is removed first so it fires once.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // If the view is still unmeasured, this registers a new listener; if it was detached
            // meanwhile, the configured count is applied.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
