/*
 * Checks the phone number when its field loses focus: the text is stored in activity.phoneNumber,
 * and format_error_phone is shown unless AppUtils.matchesAnyPattern accepts it, otherwise the
 * error is cleared.
 */
package com.lanroza.activity;

import android.view.View;

import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.R;

class LoginUsernameFocusListener implements View.OnFocusChangeListener {
    final LoginActivity activity;

    LoginUsernameFocusListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus updates phoneNumber; typing alone leaves the stored value unchanged.
        if (!hasFocus) {
            activity.phoneNumber = activity.phoneEditText.getText().toString();
            if (!AppUtils.matchesAnyPattern(activity.phoneNumber)) {
                activity.phoneErrorView.setText(R.string.format_error_phone);

            } else {
                activity.phoneErrorView.setText("");
            }
        }
    }
}
