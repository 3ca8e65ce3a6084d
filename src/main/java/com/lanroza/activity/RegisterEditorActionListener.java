/*
 * Lets the keyboard's Done key submit the registration form by clicking the submit button, but
 * only once the phone, password, confirmation and SMS inputs are all marked filled.
 */
package com.lanroza.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class RegisterEditorActionListener implements TextView.OnEditorActionListener {
    final RegisterActivity activity;

    RegisterEditorActionListener(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE && this.activity.phoneFilled && this.activity.passwordFilled && this.activity.confirmFilled && this.activity.smsFilled)
            this.activity.submitButton.performClick();
        // Returning false keeps the default Done handling in place, whether or not the form was
        // submitted.
        return false;
    }
}
