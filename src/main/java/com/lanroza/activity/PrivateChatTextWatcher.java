/*
 * Shows the private chat's subtitle view while the input holds non-blank text, and hides it with
 * GONE otherwise so that it takes no layout space.
 */
package com.lanroza.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import cn.zalnera.AppUtils;

class PrivateChatTextWatcher implements TextWatcher {
    final PrivateChatActivity activity;

    PrivateChatTextWatcher(PrivateChatActivity privateChatActivity) {
        this.activity = privateChatActivity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // This runs after every edit, so deleting the last visible character hides the view again.
        this.activity.subtitleView.setVisibility(s!=null && !AppUtils.isBlank(s.toString()) ? View.VISIBLE : View.GONE);
    }
}
