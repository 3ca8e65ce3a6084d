/*
 * Sets MainActivity's window alpha back to 1 when a popup is dismissed, so the screen is fully
 * opaque again.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

class MainPopupDismissListener implements PopupWindow.OnDismissListener {

    final MainActivity activity;

    MainPopupDismissListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onDismiss() {
        CommonUtils.setWindowAlpha(1f, activity.getWindow());
    }
}
