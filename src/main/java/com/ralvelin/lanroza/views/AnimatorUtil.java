/*
 * Expands or collapses a view by animating its layout height with a ValueAnimator. The Activity
 * overload works out the range. When expanding, it measures the view's natural height within the
 * screen size; when collapsing, it takes the current height. It passes that range to the
 * explicit-range overload, which runs the animation and switches visibility at its start or end.
 */
package com.ralvelin.lanroza.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

public class AnimatorUtil {

    /**
     * 展开或收起动画
     */
    public static void animHeightToView(Activity fromAcitvity, final View view, final boolean isToShow, long time) {
        if(isToShow) {
            Display display = fromAcitvity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The screen width and height are used as at-most bounds for the measure specs.
            view.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.AT_MOST));
            int start = 0;
            // Expanding starts from height 0 and ends at the measured height, whatever the view's
            // current height is.
            int end = view.getMeasuredHeight();
            animHeightToView(view, start, end, isToShow, time);
        }else{
            // Collapsing starts from the current laid-out height and ends at 0.
            animHeightToView(view, view.getHeight(), 0, isToShow, time);
        }
    }

    /**
     * Each frame writes the animated value into the same LayoutParams object and reapplies it, so
     * the view must already have layout params when this is called.
     */
    public static void animHeightToView(final View view, int start, int end, final boolean isToShow, long time) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
                view.requestLayout();

            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // A collapsing view is set GONE only at the end, after its height has reached the
                // end value.
                if (!isToShow) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // An expanding view becomes VISIBLE at the start, before any frame has grown it,
                // so the growth from 0 can be seen.
                if (isToShow) {
                    view.setVisibility(View.VISIBLE);
                }
                super.onAnimationStart(animation);
            }
        });
        valueAnimator.setDuration(time);
        valueAnimator.start();

    }

}
