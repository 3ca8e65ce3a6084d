/*
 * Checks the length of the password field when focus leaves it, and saves the text to password for
 * the confirm check.
 */
package com.lanroza.activity;

import android.view.View;
import com.ralvelin.lanroza.R;

class RegisterPasswordFocusListener implements View.OnFocusChangeListener {
    final RegisterActivity activity;

    RegisterPasswordFocusListener(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            this.activity.password = this.activity.passwordInput.getText().toString();
            // Accepted lengths are 6 to 20 inclusive. For example, 5 or 21 characters show
            // password_invalid, while 6 or 20 clear the error.
            if (this.activity.password.length() < 6 || this.activity.password.length() > 20) {
                this.activity.passwordErrorView.setText(R.string.password_invalid);
            } else {
                this.activity.passwordErrorView.setText("");
            }
        }
    }
}
