package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

/**
 * Restores full window opacity (alpha 1) when the popup is dismissed.
 */
class PopupDismissListener2 implements PopupWindow.OnDismissListener {
    final CardAlbumActivity activity;

    PopupDismissListener2(CardAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        CommonUtils.setWindowAlpha(1F, activity.getWindow());
    }
}
