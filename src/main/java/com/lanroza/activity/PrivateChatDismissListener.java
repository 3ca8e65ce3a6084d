/*
 * On popup dismissal, sets the chat window alpha back to 1 and clears the adapter's popupWindow
 * field, so the adapter holds no reference to the closed popup.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

class PrivateChatDismissListener implements PopupWindow.OnDismissListener {
    final PrivateChatActivity.ChatAdapter holder;

    PrivateChatDismissListener(PrivateChatActivity.ChatAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onDismiss() {
        CommonUtils.setWindowAlpha(1f, holder.activity.getWindow());
        holder.popupWindow = null;
    }
}
