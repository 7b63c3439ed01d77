package com.dravotra.djtiktoketham.offline;

import android.content.Context;

import com.dravotra.djtiktoketham.R;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True on wide screens (values-sw600dp), which show the content in two panes.
     */
    static boolean isTwoPane(Context context) {
        return context.getResources().getBoolean(R.bool.two_pane);
    }

    /**
     * The preferred width of the content, in pixels.
     */
    static int getContentWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.content_width);
    }
}
