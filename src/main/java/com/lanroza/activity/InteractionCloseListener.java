/*
 * Click listener that closes the interaction activity by calling finish on it, whatever view was
 * clicked.
 */
package com.lanroza.activity;

import android.view.View;

class InteractionCloseListener implements View.OnClickListener {
    final InteractionActivity interactionActivity;

    InteractionCloseListener(InteractionActivity interactionActivity) {
        this.interactionActivity = interactionActivity;
    }

    @Override
    public void onClick(View v) {
        interactionActivity.finish();
    }
}
