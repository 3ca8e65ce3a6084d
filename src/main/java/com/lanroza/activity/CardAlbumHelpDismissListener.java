/*
 * When the card album's popup is dismissed, sets the activity window's alpha back to 1, making the
 * window fully opaque again.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

class CardAlbumHelpDismissListener implements PopupWindow.OnDismissListener {
    final CardAlbumActivity activity;

    CardAlbumHelpDismissListener(CardAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        CommonUtils.setWindowAlpha(1F, activity.getWindow());
    }
}
