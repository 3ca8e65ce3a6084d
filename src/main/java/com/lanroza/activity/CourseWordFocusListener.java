/*
 * Focus listener for one answer field of a course exercise. When the field gains focus it gets the
 * focused style. When the field loses focus, its text is compared case-insensitively with the
 * expected answer, and both the result and the text are recorded in the Words item. A correct
 * answer can also bring up the feedback bar in its correct-answer style.
 */
package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.Words;
import com.ralvelin.lanroza.views.MyEditText;
import cn.zalnera.SpannableBuilder;

class CourseWordFocusListener implements View.OnFocusChangeListener {
    final MyEditText editText;
    final String answer;
    final Words word;
    final CourseDetailActivity activity;

    CourseWordFocusListener(CourseDetailActivity courseDetailActivity, MyEditText myEditText, String str, Words words) {
        this.activity = courseDetailActivity;
        this.editText = myEditText;
        this.answer = str;
        this.word = words;
    }

    // Checks the input against the answer when the field loses focus.
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // This runs for both gaining and losing focus, so after a blur currentEditText still
        // refers to the field just left until another field gains focus.
        this.activity.currentEditText = this.editText;
        if(hasFocus) {
            this.editText.setBackgroundResource(R.drawable.bg_input_focused);
            this.editText.setTextColor(ContextCompat.getColor(this.activity, R.color.input_text_normal));
            // setFocus gets 1 while the field is focused and 0 after it loses focus.
            this.editText.setFocus(1);
        } else {
            this.editText.setFocus(0);
            String s = this.editText.getText().toString();
            if (s != null) {
                // Example: with answer "Apple", the text "apple" matches, so is_error is cleared,
                // the text is stored and answeredCorrectly is set.
                if (s.equalsIgnoreCase(this.answer)) {
                    this.editText.setBackgroundResource(R.drawable.bg_input_normal);
                    this.editText.setTextColor(ContextCompat.getColor(this.activity, R.color.input_text_normal));
                    this.word.is_error = false;
                    this.word.input_content = s;
                    this.activity.answeredCorrectly = true;
                    // The bar appears only when promptState is 0 and either checkMode is 1 or
                    // lessonMode is 0; in every other case a correct answer is recorded without
                    // visible feedback.
                    if (this.activity.promptState == 0 && (this.activity.checkMode == 1 || this.activity.lessonMode == 0)) {
                        this.activity.feedbackBar.setVisibility(View.VISIBLE);
                        // A new SpannableBuilder is made for each of the two texts, so the action
                        // label does not carry over the message text.
                        this.activity.spanBuilder = new SpannableBuilder();
                        this.activity.spanBuilder.append(this.activity.getString(R.string.answer_correct), new ForegroundColorSpan(ContextCompat.getColor(this.activity, R.color.feedback_text)));
                        this.activity.feedbackText.setText(this.activity.spanBuilder);
                        this.activity.feedbackText.setCompoundDrawables(null, null, null, null);
                        this.activity.feedbackBar.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.feedback_correct_bg));
                        this.activity.spanBuilder = new SpannableBuilder();
                        this.activity.spanBuilder.append(this.activity.getString(R.string.tip_got_it), new ForegroundColorSpan(ContextCompat.getColor(this.activity, R.color.feedback_text)));
                        this.activity.feedbackAction.setText(this.activity.spanBuilder);
                        this.activity.feedbackAction.setUnderLineColor(ContextCompat.getColor(this.activity, R.color.feedback_text));
                        // RESULT_CORRECT is stored in resultState for the activity to read later.
                        this.activity.resultState = CourseDetailActivity.RESULT_CORRECT;
                    }
                } else {
                    // A wrong non-blank answer gets the error style; a blank field keeps the
                    // normal style but is still marked as an error.
                    if (!AppUtils.isBlank(s)) {
                        this.editText.setBackgroundResource(R.drawable.bg_input_error);
                        this.editText.setTextColor(ContextCompat.getColor(this.activity, R.color.text_error));
                    } else {
                        this.editText.setBackgroundResource(R.drawable.bg_input_normal);
                        this.editText.setTextColor(ContextCompat.getColor(this.activity, R.color.input_text_normal));
                    }
                    // The typed text is stored even when it is wrong.
                    this.word.input_content = s;
                    this.word.is_error = true;
                }
            } else {
                // In this branch the field is reset to the normal style, its stored input is
                // emptied, and it still counts as an error.
                this.editText.setBackgroundResource(R.drawable.bg_input_normal);
                this.editText.setTextColor(ContextCompat.getColor(this.activity, R.color.input_text_normal));
                this.word.input_content = "";
                this.word.is_error = true;
            }
        }
    }
}
