/*
 * Watches a view's window for the soft keyboard opening or closing by comparing the root view
 * height with the visible display frame on every global layout pass. The constructor registers the
 * watcher on the view's tree observer at once. Listeners are appended through addListener, and one
 * keyboardShown flag makes each transition fire only once per change.
 */
package com.lanroza.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.zalnera.CommonUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Detecting virtual keyboard shown or hidden.
 * <p/>
 * <p>To use this class, declare a class to implements <code>SoftKeyboardListener</code>, and register the handler:
 * <p><code>watcher.addListener(yourHandler);</code>
 *
 */
public class SoftKeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Listener interface for software keyboard shown or hidden.
     */
    public static interface SoftKeyboardListener {
        /**
         * Invoked when keyboard is shown.
         */
        void onKeyboardShown(int keyboardSize);

        /**
         * Invoked when keyboard is hidden.
         */
        public void onKeyboardHidden();
    }

    private final View view;
    /**
     * Listeners are called in the order added; null entries are accepted and skipped at dispatch,
     * and a listener added twice is notified twice.
     */
    private final List<SoftKeyboardListener> listeners = new LinkedList<>();
    private boolean keyboardShown;
    private Context context;

    public SoftKeyboardWatcher(View view, Context context) {
        this.view = view;
        this.keyboardShown = false;
        this.view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.context = context;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        this.view.getWindowVisibleDisplayFrame(r);

        // On devices reported as having no menu key, the system navigation bar height is
        // subtracted so the bar itself is not counted as keyboard height.
        int navigationHeight = 0;
        if(CommonUtils.hasNoMenuKey(context)){
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
            navigationHeight = resources.getDimensionPixelSize(resourceId);
        }

        // Example: a root height of 1920, a visible frame 1000 tall and navigation 0 give a
        // heightDiff of 920, which reports the keyboard as shown with size 920.
        int heightDiff = this.view.getRootView().getHeight() - (r.bottom - r.top) - navigationHeight;

        if (!this.keyboardShown && heightDiff > 100) {
            this.keyboardShown = true;
            for (SoftKeyboardListener listener : listeners) {
                if (listener != null) {
                    listener.onKeyboardShown(heightDiff);
                }
            }
        } else if (this.keyboardShown && heightDiff < 100) {
            this.keyboardShown = false;
            for (SoftKeyboardListener listener : listeners) {
                if (listener != null) {
                    listener.onKeyboardHidden();
                }
            }
        }
    }

    /**
     * Add handler to listen the events.
     */
    public void addListener(SoftKeyboardListener listener) {
        this.listeners.add(listener);
    }

}
