/*
 * Restores full window opacity when the profile popup closes, and clears owner.profilePopup so the
 * adapter stops holding the dismissed popup.
 */
package com.ralvelin.lanroza.card;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

// Listener，PopupWindow消失时，恢复window的透明度并释放对它的引用
class PopupDismissListener implements PopupWindow.OnDismissListener {
    final CardAdapter owner;

    PopupDismissListener(CardAdapter outer) {
        owner = outer;
    }

    @Override
    public void onDismiss() {
        // 将窗口设置为不透明
        CommonUtils.setWindowAlpha(1.0f, owner.activity.getWindow());
        owner.profilePopup = null;
    }
}
