/*
 * Popup dismiss listener that stops the pay activity's loading animation when the popup closes. It
 * does nothing if no animation was created.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

class PayDismissListener implements PopupWindow.OnDismissListener {

    final PayActivity activity;

    PayDismissListener(PayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        if (activity.loadingAnimation != null) {
            activity.loadingAnimation.stop();
        }
    }
}
