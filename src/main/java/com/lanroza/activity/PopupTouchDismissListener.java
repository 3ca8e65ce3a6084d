/*
 * Closes the item's menu popup on any touch while it is showing and consumes that touch; with no
 * popup showing, the touch goes on to the view's normal handling.
 */
package com.lanroza.activity;

import android.view.MotionEvent;
import android.view.View;

class PopupTouchDismissListener implements View.OnTouchListener {
        final PrivateChatActivity.ChatAdapter.ChatItemListener holder;

    PopupTouchDismissListener(PrivateChatActivity.ChatAdapter.ChatItemListener holder) {
        this.holder = holder;
    }

    @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (holder.menuPopup != null && holder.menuPopup.isShowing()) {
                holder.menuPopup.dismiss();
                return true;
            }
            return false;
        }
    }
