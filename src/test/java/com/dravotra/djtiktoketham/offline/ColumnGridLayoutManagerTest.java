/*
 * Checks the span count that ColumnGridLayoutManager picks from a RecyclerView's width, with a
 * minimum of 2 columns, on a large two-pane screen and on a default single-pane one. The helper
 * hands the manager a laid-out view directly and calls computeSpanCount, while the attach test
 * goes through onAttachedToWindow.
 */
package com.dravotra.djtiktoketham.offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;

/**
 * The column rule: in two-pane mode the count whose column width is nearest the content width
 * shared by the minimum (600dp / 2 = 300px at mdpi), never below the minimum; single pane keeps
 * the minimum.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "sw800dp-mdpi")
    public void twoPaneTakesTheNearestColumnWidthAndKeepsTheMinimum() {
        // At 300px a column, 1000/300 ≈ 3.3 gives 3 and 2400/300 gives 8, while 500/300 ≈ 1.7 is
        // nearest 2, which is also the minimum.
        assertEquals(3, columnsFor(1000));
        assertEquals(8, columnsFor(2400));
        assertEquals(2, columnsFor(500));
    }

    @Test
    @Config(qualifiers = "sw800dp-mdpi")
    public void attachingAgainKeepsTheCount() {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1000, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        // A second attach to the same 1000px view must leave the count at 3, just as after one
        // attach.
        manager.onAttachedToWindow(view);
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "mdpi")
    public void singlePaneKeepsTheMinimum() {
        assertEquals(2, columnsFor(2400));
    }

    private static int columnsFor(int width) {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView view = new RecyclerView(context);
        // Laying the view out gives it the width the manager reads.
        view.layout(0, 0, width, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        // The reference is set directly instead of attaching, so computeSpanCount can be called on
        // its own with the minimum of 2.
        manager.recyclerView = new WeakReference<>(view);
        return manager.computeSpanCount(2);
    }
}
