/*
 * Dismisses HomeFragment's reward popup on any touch while it is showing, consuming that touch;
 * otherwise returns false so the touch continues to other listeners.
 */
package com.ralvelin.lanroza.course;

import android.view.MotionEvent;
import android.view.View;

/**
 * 触摸消失PopupWindow
 *
 */
class DismissPopupTouchListener implements View.OnTouchListener {

	final HomeFragment homeFragment;

	DismissPopupTouchListener(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (homeFragment.popupWindow != null && homeFragment.popupWindow.isShowing()) {
			homeFragment.popupWindow.dismiss();
			return true;
		}
		return false;
	}
}
