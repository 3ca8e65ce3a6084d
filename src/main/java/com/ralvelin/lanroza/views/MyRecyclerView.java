/*
 * RecyclerView that keeps lists of header and footer views and, once any exist, wraps the adapter
 * in a HeaderViewRecyclerAdapter built from those lists. Views can be added before or after
 * setAdapter; the wrapping happens in whichever of the two calls comes second.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class MyRecyclerView extends RecyclerView {
    private ArrayList<View> mHeadView = new ArrayList<>();
    private ArrayList<View> mFootView = new ArrayList<>();

    private Adapter mAdapter;

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 添加尾部View
     *
     * @param view
     */
    public void addFooterView(View view) {
        mFootView.add(view);
        // Wraps only once; after that, added views only join the lists given to the existing
        // wrapper, and no new adapter is set.
        if (mAdapter != null && !(mAdapter instanceof HeaderViewRecyclerAdapter)) {
            mAdapter = new HeaderViewRecyclerAdapter(mHeadView, mFootView, mAdapter);
            super.setAdapter(mAdapter);
        }
    }

    /**
     * 添加头部View
     *
     * @param view
     */
    public void addHeaderView(View view) {
        mHeadView.add(view);
        if (mAdapter != null && !(mAdapter instanceof HeaderViewRecyclerAdapter)) {
            mAdapter = new HeaderViewRecyclerAdapter(mHeadView, mFootView, mAdapter);
            super.setAdapter(mAdapter);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // With no header or footer, the given adapter is used as it is.
        if (mHeadView.size() > 0 || mFootView.size() > 0) {
            mAdapter = new HeaderViewRecyclerAdapter(mHeadView, mFootView, adapter);
        } else {
            mAdapter = adapter;
        }
        super.setAdapter(mAdapter);
    }
}
