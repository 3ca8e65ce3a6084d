/*
 * Wraps an inner adapter, passing null headers and footers to the parent constructor. Every change
 * the inner adapter announces is re-sent as one full data-set change on the wrapper.
 */
package com.ralvelin.lanroza.views.recyclerview;

import android.support.v7.widget.RecyclerView;

import com.ralvelin.lanroza.views.HeaderViewRecyclerAdapter;

/**
 * A HeaderViewRecyclerAdapter that passes on the changes its inner adapter reports.
 */
public class HeaderAndFooterRecyclerViewAdapter extends HeaderViewRecyclerAdapter {

    public HeaderAndFooterRecyclerViewAdapter(RecyclerView.Adapter innerAdapter) {
        super(null, null, innerAdapter);
        // Inner positions are not translated to wrapper positions here, so every event, ranged or
        // not, becomes a full change. Item animations are lost and all visible rows rebind.
        innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }
}
