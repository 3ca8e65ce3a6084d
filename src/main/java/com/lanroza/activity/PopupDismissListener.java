/*
 * Sets the chat activity's window alpha back to 1 whenever the item popup is dismissed; this
 * listener keeps no other state.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

class PopupDismissListener implements PopupWindow.OnDismissListener {
        final PrivateChatActivity.ChatAdapter.ChatItemListener holder;

        PopupDismissListener(PrivateChatActivity.ChatAdapter.ChatItemListener holder) {
            this.holder = holder;
        }

        @Override
        public void onDismiss() {
            CommonUtils.setWindowAlpha(1f, holder.chatAdapter.activity.getWindow());
        }
    }
