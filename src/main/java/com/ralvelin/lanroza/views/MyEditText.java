/*
 * EditText with its background removed when created, carrying an int focus marker that callers set
 * and read; the class itself never changes it.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {

    int IsFocus = 0;

    public MyEditText(Context context) {
        super(context);
        this.setBackground(null);
    }

    public int getFocus() {
        return IsFocus;
    }

    public void setFocus(int focus) {
        this.IsFocus = focus;
    }
}
