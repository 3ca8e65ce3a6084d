/*
 * Hooks a SoftKeyboardWatcher onto the activity's decor view and passes its show and hide events
 * to one listener. The hide event carries the height seen at the last show, because the watcher's
 * hide callback has no size.
 */
package com.ralvelin.lanroza.views;

import android.app.Activity;

import com.lanroza.utils.SoftKeyboardWatcher;

/**
 * Reports the soft keyboard of an activity's window showing and hiding, through SoftKeyboardWatcher.
 */
public class SoftKeyBoardListener {

    public static void setListener(Activity activity, final OnSoftKeyBoardChangeListener listener) {
        new SoftKeyboardWatcher(activity.getWindow().getDecorView(), activity).addListener(new SoftKeyboardWatcher.SoftKeyboardListener() {
            // The height from the last show. It stays 0 if a hide arrives before any show, so
            // keyBoardHide then receives 0.
            private int shownHeight;

            @Override
            public void onKeyboardShown(int keyboardSize) {
                shownHeight = keyboardSize;
                listener.keyBoardShow(keyboardSize);
            }

            @Override
            public void onKeyboardHidden() {
                listener.keyBoardHide(shownHeight);
            }
        });
    }

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }
}
