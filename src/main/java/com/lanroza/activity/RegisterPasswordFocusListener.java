package com.lanroza.activity;

import android.view.View;

class RegisterPasswordFocusListener implements View.OnFocusChangeListener {
    final RegisterActivity activity;

    RegisterPasswordFocusListener(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            this.activity.password = this.activity.passwordInput.getText().toString();
            // Lengths 6 to 20 inclusive pass. For example, 5 or 21 characters shows the error. The
            // check runs only when focus leaves the field.
            if (this.activity.password.length() < 6 || this.activity.password.length() > 20) {
                this.activity.passwordErrorView.setText(2131624335);
            } else {
                this.activity.passwordErrorView.setText("");
            }
        }
    }
}
