/*
 * Lets parent views intercept touches while more than one finger is down, even after a request to
 * stop them. The requestDisallowInterceptTouchEvent override records the latest request, so
 * dispatchTouchEvent can lift it for one multi-finger event and then put it back.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MutipleTouchViewPager extends ViewPager {
    private boolean mIsDisallowIntercept = false;

    public MutipleTouchViewPager(Context context) {
        super(context);
    }

    public MutipleTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //当有多个手指操作控件的时候
        if (ev.getPointerCount() > 1 && mIsDisallowIntercept) {
            //那么，临时允许父布局拦截触摸事件
            requestDisallowInterceptTouchEvent(false);
            boolean handle = super.dispatchTouchEvent(ev);
            // Restores the request; this call also sets mIsDisallowIntercept back to true, so the
            // next multi-finger event takes this branch again.
            requestDisallowInterceptTouchEvent(true);
            return handle;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        mIsDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
