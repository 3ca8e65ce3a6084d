/*
 * Keeps the feedback screen's submit button color in step with the input: the disabled text color
 * while the field is empty, and the theme color once it holds any text.
 */
package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import com.ralvelin.lanroza.R;

class FeedbackTextWatcher implements TextWatcher {
    final FeedbackActivity activity;

    FeedbackTextWatcher(FeedbackActivity feedbackActivity) {
        this.activity = feedbackActivity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the color changes here; whitespace-only text counts as non-empty, because the check
        // compares against "".
        this.activity.submitButton.setTextColor(ContextCompat.getColor(this.activity, s == null || s.toString().equals("") ? R.color.text_disabled : R.color.theme_color));
    }
}
