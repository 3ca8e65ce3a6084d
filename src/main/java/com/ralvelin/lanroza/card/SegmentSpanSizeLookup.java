/*
 * Gives grid span sizes to a ComposedAdapter of several segments. Each global position is split
 * into a segment index and an offset inside that segment. Segment 1 asks the delegate with the
 * local offset, and every other segment gets the fixed fallbackSpan.
 */
package com.ralvelin.lanroza.card;

import android.support.v7.widget.GridLayoutManager;

import com.h6ah4i.android.widget.advrecyclerview.composedadapter.ComposedAdapter;

// 第1段的条目由delegate按段内位置计算列宽，其余段使用固定列宽
class SegmentSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final ComposedAdapter composedAdapter;
    final GridLayoutManager.SpanSizeLookup delegate;
    final int fallbackSpan;

    SegmentSpanSizeLookup(ComposedAdapter adapter, GridLayoutManager.SpanSizeLookup delegateSpanSizeLookup,
                                 int fallbackSpanCount) {
        composedAdapter = adapter;
        delegate = delegateSpanSizeLookup;
        fallbackSpan = fallbackSpanCount;
    }

    @Override
    public int getSpanSize(int i) {
        // If segment 0 holds 2 items, global position 5 maps to segment 1 at offset 3.
        long position = composedAdapter.getSegmentedPosition(i);
        int segmentType = ComposedAdapter.extractSegmentPart(position);
        int segmentLocalPosition = ComposedAdapter.extractSegmentOffsetPart(position);

        if (segmentType == 1) {
            // The delegate receives the offset within segment 1, not the global position, so it
            // can treat that segment as a list of its own.
            return delegate.getSpanSize(segmentLocalPosition);
        } else {
            return fallbackSpan;
        }
    }
}
