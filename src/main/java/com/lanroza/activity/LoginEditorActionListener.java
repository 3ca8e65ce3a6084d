/*
 * Lets the keyboard's done key submit the login by clicking loginButton, but only when tapCount
 * and attemptCount are both exactly 1.
 */
package com.lanroza.activity;

import android.view.KeyEvent;
import android.widget.TextView;

class LoginEditorActionListener implements TextView.OnEditorActionListener {
    final LoginActivity activity;

    LoginEditorActionListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // 6 is the IME "done" action
        if (actionId == 6 && this.activity.tapCount == 1 && this.activity.attemptCount == 1) {
            this.activity.loginButton.performClick();
        }
        // Returning false leaves the action unconsumed, so the default IME handling still runs.
        return false;
    }
}
