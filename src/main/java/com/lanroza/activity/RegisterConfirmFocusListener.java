/*
 * Validates the confirm-password field when it loses focus. It stores the field's text in
 * confirmPassword and shows an error unless the text is non-blank and equal to password.
 */
package com.lanroza.activity;

import android.view.View;

import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.R;

class RegisterConfirmFocusListener implements View.OnFocusChangeListener {
    final RegisterActivity activity;

    RegisterConfirmFocusListener(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            this.activity.confirmPassword = this.activity.confirmInput.getText().toString();
            // password is the value RegisterPasswordFocusListener stored when that field last lost
            // focus, not that field's current text.
            if (AppUtils.isBlank(this.activity.confirmPassword) || !this.activity.confirmPassword.equals(this.activity.password)) {
                this.activity.confirmErrorView.setText(R.string.two_passwords_not_equal);
            } else {
                this.activity.confirmErrorView.setText("");
            }
        }
    }
}
