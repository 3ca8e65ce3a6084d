/*
 * Keeps LoginActivity's attemptCount in step with the password field after each edit. It recolours
 * the login button and sets the activity as its click listener only when tapCount and attemptCount
 * are both 1.
 */
package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;

import com.ralvelin.lanroza.R;

import cn.zalnera.AppUtils;

/**
 * The password counterpart of LoginPhoneWatcher.
 */
class PasswordTextWatcher implements TextWatcher {

    /**
     * The watcher writes attemptCount on this activity and reads tapCount and loginButton from it.
     */
    final LoginActivity activity;

    PasswordTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * attemptCount is 1 for any non-blank password, the same test the login button makes. The
     * login button turns active only when tapCount is also 1.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Any exception from the check or the button update is printed and swallowed, so an edit
        // cannot crash the watcher.
        try {
            if (editable != null && !AppUtils.isBlank(editable.toString())) {
                activity.attemptCount = 1;
            } else {
                activity.attemptCount = 0;
            }
            if (activity.tapCount == 1 && activity.attemptCount == 1) {
                activity.loginButton.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                activity.loginButton.setOnClickListener(activity);
            } else {
                activity.loginButton.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
