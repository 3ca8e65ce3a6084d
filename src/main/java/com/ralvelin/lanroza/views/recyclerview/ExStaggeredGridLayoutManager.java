/*
 * Before each layout pass, asks the lookup about every adapter position and marks each position
 * whose span is over one as full-span in its layout params. It then lets the staggered grid lay
 * out as usual.
 */
package com.ralvelin.lanroza.views.recyclerview;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * A StaggeredGridLayoutManager that takes a SpanSizeLookup: an item whose span size is more than
 * one is laid out across all columns.
 */
public class ExStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;

    public ExStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    public void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (spanSizeLookup != null) {
            // Walks every item, not only the visible ones, so each pass fetches a view for each
            // wide position and the cost grows with the item count.
            for (int i = 0; i < state.getItemCount(); i++) {
                if (spanSizeLookup.getSpanSize(i) > 1) {
                    // The flag lives on the view's staggered layout params, so the view is fetched
                    // and flagged, then handed back to the recycler before the real layout.
                    View view = recycler.getViewForPosition(i);
                    ((LayoutParams) view.getLayoutParams()).setFullSpan(true);
                    recycler.recycleView(view);
                }
            }
        }
        super.onLayoutChildren(recycler, state);
    }
}
