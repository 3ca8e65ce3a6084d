/*
 * Watches the login phone field. After each edit it sets tapCount to 1 when the text is exactly 11
 * characters long, and to 0 otherwise. The login button gets the dark colour and the activity as
 * its click listener only when tapCount and attemptCount are both 1; otherwise it turns white.
 */
package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;

import com.ralvelin.lanroza.R;

class LoginPhoneWatcher implements TextWatcher {

    final LoginActivity activity;

    LoginPhoneWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            // "13800000000" has 11 characters and sets 1. A 10-character entry or a null editable
            // sets 0.
            if (editable != null && editable.toString().length() == 11) {
                activity.tapCount = 1;
            } else {
                activity.tapCount = 0;
            }
            if (activity.tapCount == 1 && activity.attemptCount == 1) {
                activity.loginButton.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                activity.loginButton.setOnClickListener(activity);
            } else {
                // Only the colour changes here; a click listener attached on an earlier edit is
                // left in place.
                activity.loginButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            }
        } catch (Exception e) {
            // Any exception during the update is logged, and the edit itself goes ahead.
            e.printStackTrace();
        }
    }
}
