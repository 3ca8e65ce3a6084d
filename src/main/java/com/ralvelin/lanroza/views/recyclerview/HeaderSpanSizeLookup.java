package com.ralvelin.lanroza.views.recyclerview;

import android.support.v7.widget.GridLayoutManager;

/**
 * Gives the headers and footers of a HeaderAndFooterRecyclerViewAdapter the whole row and every
 * other item one span.
 */
public class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final HeaderAndFooterRecyclerViewAdapter adapter;
    private final int spanCount;

    public HeaderSpanSizeLookup(HeaderAndFooterRecyclerViewAdapter adapter, int spanCount) {
        this.adapter = adapter;
        this.spanCount = spanCount;
    }

    @Override
    public int getSpanSize(int position) {
        return adapter.isHeaderOrFooter(position) ? spanCount : 1;
    }
}
