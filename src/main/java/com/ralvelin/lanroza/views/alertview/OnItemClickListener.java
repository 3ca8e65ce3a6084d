package com.ralvelin.lanroza.views.alertview;

/**
 * Receives the AlertView and the chosen position: destructive buttons first (0..), then the
 * other buttons, and -1 for cancel.
 */
public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
