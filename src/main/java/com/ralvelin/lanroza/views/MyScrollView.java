/*
 * Forwards each scroll change of a ScrollView to one listener, passing only the new horizontal and
 * vertical offsets and dropping the old ones.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll position change to one OnScrollChangedListener.
 */
public class MyScrollView extends ScrollView {
    /**
     * Null until setOnScrollChangedListener is called, and then no one is told; a later call
     * replaces the earlier listener.
     */
    private OnScrollChangedListener onScrollChangedListener;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(l, t);
        }
    }
}
