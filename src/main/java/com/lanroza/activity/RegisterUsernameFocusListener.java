/*
 * When the phone field loses focus, saves its text to phone and shows phone_invalid unless
 * AppUtils.matchesAnyPattern accepts it.
 */
package com.lanroza.activity;

import android.view.View;

import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.R;

class RegisterUsernameFocusListener implements View.OnFocusChangeListener {
    final RegisterActivity activity;

    RegisterUsernameFocusListener(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            this.activity.phone = this.activity.phoneInput.getText().toString();
            // Only focus loss triggers this check, so text edited while the field has focus is not
            // validated until the field is left.
            if (AppUtils.matchesAnyPattern(this.activity.phone)) {
                this.activity.phoneErrorView.setText("");
            } else {
                this.activity.phoneErrorView.setText(R.string.phone_invalid);
            }
        }
    }
}
