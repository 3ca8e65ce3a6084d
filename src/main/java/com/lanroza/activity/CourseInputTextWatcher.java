/*
 * Watches one answer field of a course exercise. While the user types, it styles the field as
 * normal or as an error, depending on whether the text is a case-insensitive prefix of the
 * expected answer. When the whole answer has been typed, it clears this field's focus and moves
 * focus to the next child of the activity's input container, searching from position+1 up to
 * childCount, whose tag is not empty.
 */
package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.views.MyEditText;

class CourseInputTextWatcher implements TextWatcher {
    final String answer;
    final MyEditText editText;
    /**
     * Index of this field among the input container's children.
     */
    final int position;
    /**
     * Number of children in the input container; the forward search stops before this index.
     */
    final int childCount;
    final CourseDetailActivity activity;

    CourseInputTextWatcher(CourseDetailActivity courseDetailActivity, String str, MyEditText myEditText, int i, int i2) {
        this.activity = courseDetailActivity;
        this.answer = str;
        this.editText = myEditText;
        this.position = i;
        this.childCount = i2;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    // Marks the input as wrong as soon as it no longer matches the start of the answer.
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null) {
            // Example: with answer "Apple", typing "ap" is a prefix and keeps the normal style,
            // while "ax" switches to the error style; an empty field is a prefix of any answer, so
            // clearing it resets the style.
            if (this.answer.toLowerCase().startsWith(s.toString().toLowerCase())) {
                this.editText.setBackgroundResource(R.drawable.bg_input_normal);
                this.editText.setTextColor(ContextCompat.getColor(this.activity, R.color.input_text_normal));
                return;
            }
            this.editText.setBackgroundResource(R.drawable.bg_input_error);
            this.editText.setTextColor(ContextCompat.getColor(this.activity, R.color.text_error));
        }
    }

    // Moves the focus to the next input field once the answer is complete.
    @Override
    public void afterTextChanged(Editable s) {

        // The comparison ignores case, so typing "APPLE" also advances.
        if(s!=null && s.toString().equalsIgnoreCase(this.answer)) {
            int start = this.position+1;
            MyEditText myEditText = this.editText;
            myEditText.clearFocus();
            for(int j=start;j<this.childCount;j++) {
                MyEditText target = (MyEditText) this.activity.inputContainer.getChildAt(j);
                // Children with an empty tag are skipped: with position 2 and an empty tag on
                // child 3, child 4 gets focus; if no child qualifies, focus is only cleared.
                if(!target.getTag().toString().equals("")) {
                    target.requestFocus();
                    target.setFocusable(true);
                    target.setFocusableInTouchMode(true);
                    // Puts the cursor after any text already in the target field.
                    target.setSelection(target.getText().length());
                    break;
                }
            }
        }

    }
}
