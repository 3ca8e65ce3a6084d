/*
 * Callback that receives a view's current horizontal and vertical scroll offsets.
 */
package com.ralvelin.lanroza.views;

public interface OnScrollChangedListener {
    void onScrollChanged(int currentX, int currentY);
}
