/*
 * Animation that resizes a view from the size it had when the animation was initialized to a
 * target width and height. On every frame it writes the interpolated values into the view's layout
 * params and requests a new layout.
 */
package com.lanroza.activity;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ExpandAnimation extends Animation {

    View view;

    int targetWidth;

    int targetHeight;

    int startWidth;

    int startHeight;

    /**
     * Takes the height before the width. The start size is not known here and is filled in by
     * initialize().
     */
    public ExpandAnimation(View view, int targetHeight, int targetWidth) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.targetWidth = targetWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear between start and target. A height going from 100 to 300 at interpolatedTime 0.5
        // is 100 + 200 * 0.5 = 200; the int cast truncates fractions.
        view.getLayoutParams().height = startHeight + (int) ((targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().width = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The framework passes the view's current size here when the animation starts, so the
        // start values reflect the view at that moment.
        startHeight = height;
        startWidth = width;
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework that the view's bounds change while this runs.
        return true;
    }
}
