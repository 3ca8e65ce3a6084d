/*
 * Checks the login password when its field loses focus: the text is copied into activity.password,
 * and the error view shows format_error_password if it is blank and is cleared otherwise.
 */
package com.lanroza.activity;

import android.view.View;

import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.R;

class LoginPasswordFocusListener implements View.OnFocusChangeListener {
    final LoginActivity activity;

    LoginPasswordFocusListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus does nothing, so an error stays visible while the user edits.
        if (!hasFocus) {
            activity.password = activity.passwordEditText.getText().toString();
            if (AppUtils.isBlank(activity.password)) {
                activity.passwordErrorView.setText(R.string.format_error_password);
            } else {
                activity.passwordErrorView.setText("");
            }
        }
    }
}
