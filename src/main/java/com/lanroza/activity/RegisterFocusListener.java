/*
 * When the SMS code field loses focus, copies its current text into the activity's inputCode;
 * gaining focus changes nothing.
 */
package com.lanroza.activity;

import android.view.View;

class RegisterFocusListener implements View.OnFocusChangeListener {
    final RegisterActivity activity;

    RegisterFocusListener(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus) {
            this.activity.inputCode = this.activity.smsInput.getText().toString();
        }
    }
}
