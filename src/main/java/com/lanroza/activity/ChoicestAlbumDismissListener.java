/*
 * When the album screen's popup closes, sets the window alpha back to 1.0 so the window is drawn
 * fully opaque again.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

class ChoicestAlbumDismissListener implements PopupWindow.OnDismissListener {
    final ChoicestAlbumActivity activity;

    ChoicestAlbumDismissListener(ChoicestAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        CommonUtils.setWindowAlpha(1.0f, activity.getWindow());
    }
}
