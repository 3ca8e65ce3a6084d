/*
 * Soft-keyboard listener for FollowReadActivity. It closes the activity's popup when the keyboard
 * hides and does nothing when the keyboard appears.
 */
package com.lanroza.activity;

import cn.zalnera.CommonUtils;

import com.lanroza.utils.SoftKeyboardWatcher;

class FollowReadListener implements SoftKeyboardWatcher.SoftKeyboardListener {

    final FollowReadActivity activity;

    FollowReadListener(FollowReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onKeyboardHidden() {
        // The popup field is read at the moment the keyboard hides, not when the listener was
        // created.
        CommonUtils.dismissPopup(activity.popup);
    }

    @Override
    public void onKeyboardShown(int keyboardSize) {

    }

}
