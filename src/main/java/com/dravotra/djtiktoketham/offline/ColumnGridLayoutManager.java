package com.dravotra.djtiktoketham.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} which provides a dynamic column count based on content width and
 * available width. The column count taken as an input is the minimum number of columns. When the
 * view is attached, or after its first layout if it was not measured yet,
 * {@link #computeSpanCount(int)} checks the width and, in two-pane mode, picks the column count
 * whose column width is closest to the preferred one while respecting the minimum column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Tracks the current count through the setSpanCount override.
     */
    protected int spanCount;
    /**
     * The column count given to the constructor. Each recomputation uses it as the minimum.
     */
    private final int minColumnCount;
    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        minColumnCount = columnCount;
    }

    // Tries up to 9 column counts, starting at the given minimum, to match the desired column size
    protected final int computeSpanCount(int minColumnCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return minColumnCount;
        }

        // Width is 0 before the first measure, so the current minimum is kept until the global
        // layout listener recomputes it.
        if (recyclerView.getWidth() == 0) {
            // Not measured yet: compute the column count again once the layout is done.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return minColumnCount;
        }


        Context context = recyclerView.getContext();
        boolean isTwoPane = ScreenUtils.isTwoPane(context);
        if (isTwoPane) {
            // Calculate the ideal column width
            final int recyclerViewWidth = recyclerView.getWidth();
            // Example: content width 1200 with minimum 2 gives an ideal of 600. A 1900-wide view
            // then tries 2 (950, diff 350), 3 (633, diff 33) and 4 (475, diff 125); the diff rose,
            // so the loop stops and 3 is chosen.
            final int idealColumnWidth = ScreenUtils.getContentWidth(context)/minColumnCount;

            // Calculate the column count based on content width and the ideal column width
            int columnCount = minColumnCount;
            int bestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            for (int newColumnCount = minColumnCount; newColumnCount < minColumnCount + 9; newColumnCount++) {
                int columnWidth = recyclerViewWidth / newColumnCount;
                int diff = Math.abs(columnWidth - idealColumnWidth);

                // Smaller is better
                if (diff < bestDiff) {
                    bestDiff = diff;
                    columnCount = newColumnCount;
                } else if (diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }

            return columnCount;
        } else {
            return minColumnCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(minColumnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removes itself first so each registration updates the count only once.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(minColumnCount));
        }
    }
}
